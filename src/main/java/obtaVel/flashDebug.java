/*
 * Runs a log window: main listens on a server socket, takes one client at a time and hands each
 * received line to appendLater, so every change to the log happens on the event thread. The
 * frame's size and position are read from a settings file before the layout is built and written
 * back on exit. A search finds every occurrence of the search box text and places one marker per
 * match on a narrow strip left of the log. The marker's height is scaled from the match's line. A
 * marker press selects its match through marker's static index.
 */
package obtaVel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;

public class flashDebug extends JFrame {

   
	
	// ====== member variables =====
	JPanel panel;
	JPanel panelBtn;
	JPanel panelGrid;
	JPanel panelTextArea;
	JPanel panelSearch;
	/**
	 * Holds the whole session log; search, find next, write to file and the markers all read its
	 * document text.
	 */
	JTextArea textarea = new JTextArea(10,50);
	JTextField searchBox = new JTextField(10);
	Insets insets;
	JScrollPane scrollpane;
	/**
	 * These start at 650 by 220, but readSettings runs before the constructor body uses them and
	 * replaces them with the saved frame width and height.
	 */
	int scrollX = 650;
	int scrollY = 220;
	
	// buttons
	JButton btnToggleScroll = new JButton("scroll On");
	  
	JButton btnWrite = new JButton("write to file");
	  
	JButton btnClear = new JButton("clear log");
	  
	JButton btnExit = new JButton("exit");
	  
	JButton btnFind = new JButton("find");
	  
	JButton btnFindNext = new JButton("fnd next");
	  
	JButton btnTEST = new JButton("test");

	/**
	 * Rebuilt by each search; a marker's markerNumber equals its index here, which the click
	 * listener relies on when it looks up marker.mIterator.
	 */
	Vector<marker> markers = new Vector<marker>();
	/**
	 * Counts markers during a search and is set back to 0 when it ends.
	 */
	int markerIndex = 0;
	/**
	 * At 0 each received line moves the caret to the end of the log and the button reads "scroll
	 * On"; at 1 the caret stays where it is.
	 */
	static int flagToggle = 0;

    
    // ====== constructor =====
    flashDebug() {
        
        // initialize frame
    	initFrame();
  	    
    	panel = new JPanel();
  	    panel.setLayout(new BorderLayout());
  	    this.getContentPane().add(panel);
  	    
  	    // set icon
  	    this.setIconImage(new ImageIcon(getImageURL("images/s.gif")).getImage());
  	    
  	    panelBtn = new JPanel();
  	    panelBtn.setLayout(new BorderLayout());    
  	    
  	    panelGrid = new JPanel();
  	    panelGrid.setLayout(new GridBagLayout());
  	    
  	    panelTextArea = new JPanel();    
  	    panelTextArea.setLayout(new BoxLayout(panelTextArea, BoxLayout.X_AXIS));
  	    panelTextArea.setBackground(Color.black);
  	    
  	    panelSearch = new JPanel();
  	    // No layout manager, so the explicit setBounds calls in addNextMarker decide where each
  	    // marker sits.
  	    panelSearch.setLayout(null);
  	    
  	    textarea.setBackground(Color.WHITE);
  	    textarea.setAutoscrolls(true);
  	    textarea.setForeground(Color.BLUE);
  	    
  	    scrollpane = new JScrollPane(textarea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS ); // setup scrolling 
  	    
  	    scrollpane.setPreferredSize(new Dimension(scrollX, scrollY));
  	    
  	    panelGrid.add(searchBox);
  	    panelGrid.add(btnFind); 
  	    panelGrid.add(btnFindNext);    
  	    panelGrid.add(btnToggleScroll);
  	    panelGrid.add(btnClear);
  	    panelGrid.add(btnWrite);
  	    panelGrid.add(btnExit);
  	    
  	    // The marker strip is 10 pixels wide and as tall as the scroll pane's preferred height.
  	    panelSearch.setPreferredSize(new Dimension(10, scrollY));
	    insets = panelSearch.getInsets();
  	    
  	    panelTextArea.add(panelSearch);
  	    panelTextArea.add(scrollpane);
  	    panelBtn.add("East", panelGrid);
  	    panel.add(panelBtn, "North");
  	    panel.add(panelTextArea, "Center");
   	    
  	     
         /*
  	     * ===== Component Listener =====
  	     * this listener is added to panelTextArea;
  	     * when panelTextArea is resized it resizes the
  	     * marker panel and the scroll pane and redraws the markers.
         */
  	    panelTextArea.addComponentListener(new ComponentListener() {
  	    	// The strip and scroll pane are refitted and the search rerun, because marker heights
  	    	// are computed from the strip's current height.
  	    	public void componentResized(ComponentEvent e) {
  	    		System.out.println("resized");
  	    		panelSearch.setSize(10, panelTextArea.getHeight());
  	    		scrollpane.setBounds(10,0,panelTextArea.getWidth() - 10, panelTextArea.getHeight());
  	    		addNextMarker();
  			}
  			public void componentShown(ComponentEvent e) {
  			}
  			public void componentHidden(ComponentEvent e) {
  			}
  			public void componentMoved(ComponentEvent e) {
  			}
  	   	});  	    
         
    	/*
    	 * Add event listeners to our buttons
    	 */
  	    btnClear.addActionListener(new ActionListener() { 
  		      public void actionPerformed( ActionEvent e ) { 
  		    	textarea.setText(""); 
  		      } 
  			});
  	     
  	    btnFind.addActionListener(new ActionListener() { 
  		      public void actionPerformed( ActionEvent e ) { 
  		    	// Find rebuilds all markers and selects the first match.
  		    	addNextMarker();
  		      } 
  			});  	     
  	    
  	    btnFindNext.addActionListener(new ActionListener() { 
  		      public void actionPerformed( ActionEvent e ) { 
  		    	
  		    	String searchString = searchBox.getText();
	    	        int startIndex = 0;
	    	        int endIndex = 0;
	    	        try {
	    	        	// Starts from the end of the current selection, so each press moves to the
	    	        	// next match; after selecting offsets 5 to 8 the scan starts at 8.
	    	        	startIndex = textarea.getDocument().getText(0, textarea.getDocument().getLength()).indexOf(searchString, textarea.getSelectionEnd());
	    		        endIndex = startIndex + searchString.length();
	    		         
		    	        if (startIndex >= 0){      
		    	        	textarea.setCaretPosition(startIndex);
		    	            System.out.println("startIndex " + startIndex);
		    	            
		    	            Rectangle r = textarea.modelToView(startIndex);
		    	            textarea.scrollRectToVisible(r);
		    	            // The mark stays at startIndex, so this selects the match, and its end
		    	            // becomes the next press's starting point.
		    	            textarea.moveCaretPosition(endIndex);
		    	            textarea.setSelectedTextColor(Color.red);
		    	            textarea.getCaret().setSelectionVisible(true);
		    	        }
		    	        else{
		    	        	// With no further match the caret goes to 0, so the next press starts
		    	        	// again from the top.
		    	        	textarea.setCaretPosition(0);
		    	        	System.out.println("Found no match");
		    	        }
		    	        
	    	        } catch (BadLocationException ce) {
	    				ce.printStackTrace();
	    			}   		    	
  		      } 
  			});

  	    ///// debugging method here
  	    btnTEST.addActionListener(new ActionListener() { 
		      public void actionPerformed( ActionEvent e ) { 
				addNextMarker();
		      } 
			});
  	     
  	    btnWrite.addActionListener(new ActionListener() { 
  		      public void actionPerformed( ActionEvent e ) { 
  		        try {
					// Relative path, so the file goes to the working directory; FileWriter without
					// append replaces any earlier log there.
					File f = new File("DebugSessionLog.txt");
  					FileWriter out = new FileWriter( f );
  					// The inner finally closes the writer even when the write throws; the outer
  					// catch only prints the error.
  					try {
  						out.write( textarea.getText() );
  					} finally {
  						out.close();
  					}
  		        } catch ( IOException exc ) {
  		          System.out.println( exc );
  		        }
  		      } 
  			});  	     
  	    
  	    btnExit.addActionListener(new ActionListener() { 
  		      public void actionPerformed( ActionEvent e ) {
  		  	    // State is saved first because System.exit ends the program and does not return.
  		  	    saveFrameState();
  		    	System.exit(0); 
  		      } 
  			});  
  	     
  	    btnToggleScroll.addActionListener(new ActionListener() { 
  		      public void actionPerformed( ActionEvent e ) { 
  		    	// Flips flagToggle between 0 and 1 and changes the button label to match.
  		    	if(flagToggle > 0){
	  		    	flagToggle = 0;
	  		    	btnToggleScroll.setText("scroll On");  //change text but flip state
  		    	}
  		    	else{
	  		    	flagToggle = 1;
	  		    	btnToggleScroll.setText("scroll Off"); //change text but flip state
  		    	}
  		      } 
  			});  	          	     
  } /// ====== end constructor =====  
  
    /**
     * Must run before the layout code, because readSettings loads the saved sizes that the
     * constructor then gives to the scroll pane.
     */
    private void initFrame() {
    	
        // Use the look and feel's window decorations.
    	JFrame.setDefaultLookAndFeelDecorated(true);
        
        // ===== read frame settings from Settings file =====
    	readSettings();                
    }
    
    /**
	 * readSettings
	 * - read our settings from file and set frame location, width and height
	 */
    private void readSettings(){

		DataInputStream in = null;

		try {
		    // The file is written by saveFrameState as width;height;x;y. If it is missing, the
		    // IOException is printed and the default sizes stay.
		    File inputFile = new File( "settings" );
		    FileInputStream fin = new FileInputStream( inputFile );
		    BufferedInputStream bin = new BufferedInputStream( fin );
		    in = new DataInputStream( bin );

		    String record;
		    
		    // Each line is parsed in turn, so the last line wins. saveFrameState writes one line
		    // with no newline, and readLine still returns that line.
		    while ((record = in.readLine()) != null) {
		    	StringTokenizer st = new StringTokenizer(record,";");
		    	scrollX =  Integer.parseInt(st.nextToken());
		    	scrollY =  Integer.parseInt(st.nextToken());
		    	// They are the saved frame size, so pack gives the frame that size again.
		    	this.setPreferredSize(new Dimension(scrollX, scrollY));
		    	// The third and fourth fields are the saved screen position of the frame.
		    	int frameX =  Integer.parseInt(st.nextToken());
		    	int frameY =  Integer.parseInt(st.nextToken());
		    	this.setLocation(frameX,frameY);
		    }
		    
		} catch( IOException e ) {
		    System.out.println( "IOException error: " + e.getMessage() );

		} finally {
		    if( in != null ) {
			try {
			    in.close();
			} catch( IOException e ) {
			    System.out.println( "IOException error while closing file: " + e.getMessage() );
			}
		    }
		}		
    }
    
    /**
     * saveFrameState
     * - write frame location, width and height to settings file
     */
    private void saveFrameState(){        

		try {
			    // The whole file is replaced by one line of width;height;x;y, e.g. 800;400;100;50,
			    // the format readSettings parses.
			    File outputFile = new File( "settings" );
			    FileWriter out = null;
			    
			    try{
			    	out = new FileWriter( outputFile, false ); //false=> do not append, overwrite if file exists.
			    	out.write(String.valueOf(this.getWidth()) + ";");
			    	out.write(String.valueOf(this.getHeight()) + ";");
			    	out.write(String.valueOf(this.getLocation().x) + ";");
			    	out.write(String.valueOf(this.getLocation().y));
			    } catch (IOException e) {
			    	System.err.println("Caught IOException: " +  e.getMessage());
			    	e.printStackTrace();
			    	
			    } finally {
			    	if(out!= null) {
			    		// An IOException from close goes to the outer catch.
			    		out.close();
			    	}
			    }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
	    System.err.println("Caught IOException in outer block: " +  e.getMessage());
		}

	    System.out.println("We are exiting...");
    }
  

	/**
	 * getImageURL
	 *  - Shortcut for getting images locations
	 * @param path
	 * @return URL of image
	 */
    private URL getImageURL(String path) {
    	// Relative paths resolve against the obtaVel package, so "images/s.gif" means
    	// obtaVel/images/s.gif.
    	return flashDebug.class.getResource(path);
    }
    
    /**
     * addNextMarker
     * - finds every match of the search text, places a marker for
     *   each one on the search panel and selects the first match
     */
    private void addNextMarker() {
    	System.out.println("next marker");
		String searchString = searchBox.getText();
		int startIndex = 0;
	    int endIndex = 0;
	    int c = 0;
	    int markerCount = 0;
	    
	    try {
	    	// Old markers are removed first, so an empty search box leaves the strip empty.
	    	clearMarkers();
	    	if(searchString.equals("")){
	    		return;
	    	}
	    	
	    	int lineNumber = 0;
	    	int totalLines = 0;

	    	totalLines = textarea.getLineCount();
	    	boolean found = false;
	    	
	    	// Ends at the first failed indexOf. It always advances, because a non-empty search
	    	// string puts endIndex past startIndex.
	    	while (found == false){
	    		
	    		// The first pass searches from 0. Later passes start at selectionEnd, which the
	    		// previous pass set to that match's endIndex, so matches never overlap: "aa" in
	    		// "aaa" is found only at 0.
	    		if(c<1){
	    			startIndex = textarea.getDocument().getText(0, textarea.getDocument().getLength()).indexOf(searchString);
	    			c++;
	    		}
	    		else{
	    			startIndex = textarea.getDocument().getText(0, textarea.getDocument().getLength()).indexOf(searchString, textarea.getSelectionEnd());
	    		}
		        
		        endIndex = startIndex + searchString.length();
		        
		        if (startIndex >= 0){        	
		        	textarea.setCaretPosition(startIndex);
		            textarea.moveCaretPosition(endIndex);
		            // The line is taken at the match's end offset, and it is stored for the
		            // marker's tool tip.
		            lineNumber = textarea.getLineOfOffset(endIndex);
		            System.out.println("relative0 : " + lineNumber + "  totalLines: " + totalLines);
		            float relativeLine = (float)lineNumber / totalLines;
		            System.out.println("relative1 : " + relativeLine );
		            relativeLine = (relativeLine * panelSearch.getHeight()) ;
		            System.out.println("relative2 : " + (int)relativeLine );
		            
		            System.out.println("Line: " + textarea.getLineOfOffset(endIndex));
		            
		            // markerCount is the new marker's index in the just-cleared vector, so it also
		            // serves as its markerNumber.
		            markers.add(new marker(getImageURL("images/m.gif"), markerCount));
		            panelSearch.add(markers.elementAt(markerCount));
	
		            float heightRel = textarea.getLineOfOffset(endIndex) / totalLines * panelSearch.getHeight();
		            System.out.println(heightRel);
		            markers.elementAt(markerCount).setStartIndex(startIndex);
		            markers.elementAt(markerCount).setEndIndex(endIndex);
		            markers.elementAt(markerCount).setLineNumber(lineNumber);
		          
		            Dimension size = markers.elementAt(markerCount).getPreferredSize();
		            // Placed at x -15 with the icon's preferred size; with no layout manager on
		            // the strip these bounds stand.
		            markers.elementAt(markerCount).setBounds(-15,(int)relativeLine,size.width,size.height);
		           
		            addMarkerClick(markers.elementAt(markerCount));
		            markerCount++;
		            markerIndex = markerCount;
		            
		        }
		        else{
		        	textarea.setCaretPosition(0);
		        	System.out.println("No match found");
		        	found = true;
		        }
	    	}
	    	//vector now full of markers...
	    	// search is complete
	    	// select first one
	    	
	    	if(markerCount>0){
	    	
	    		// The last failed pass moved the caret to 0, so without this no match would be
	    		// selected after a search.
	    		markers.elementAt(0).showMarkedText(textarea);
	    	}
	    	markerIndex = 0;
	    	
	    } catch (BadLocationException ce) {
			ce.printStackTrace();
		}  
    }

    private void clearMarkers() {
    	
    	marker b;
    	
    	// Each marker leaves both the vector and the strip, and the repaint removes the drawn
    	// icons.
    	while(!markers.isEmpty()){
    		b = markers.remove(0);
    		panelSearch.remove(b);
    	}

    	markers.clear();
    	panelSearch.repaint();
    }
    
    private void addMarkerClick(marker m){
    	
    	// The listener shows the match of the marker at marker.mIterator, the index that the
    	// marker's own press listener stores.
    	m.addMouseListener(new  MarkerClickListener(this));
    	
    	
    }
    
    /**
     * Appends on the event thread, where the search reads the log, so lines from the socket
     * thread never change the log in the middle of a search.
     */
    void appendLater(final String text) {
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			// The append alone never moves the caret; only the scroll toggle's caret move does.
    			((DefaultCaret)textarea.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    			textarea.append(text);
    			((DefaultCaret)textarea.getCaret()).setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
    		}
    	});
    }
    
    // Shows how to close a JFrame.
    protected void processWindowEvent(WindowEvent e) {
      // Closing saves state and exits here, so only other window events reach
      // super.processWindowEvent and its listeners.
      if ( e.getID() == WindowEvent.WINDOW_CLOSING ) {
	    saveFrameState();
	    
	   	System.exit( 0 );
      } else {
    	super.processWindowEvent( e );
      }
    }
    
  public static void main( String args[] ) {
    flashDebug window = new flashDebug();
    window.addWindowListener( new WindowAdapter() {
      public void windowClosing( WindowEvent e ) {
		System.exit( 0 );
      }
    });
    
    window.setTitle( "Flash Debugger by debugger@mail.example" );
    // pack takes the preferred size readSettings may have set, so the frame gets its saved size
    // again.
    window.pack();
    window.setVisible( true );
    
    int port = 0;
    try {
        // A missing or non-numeric first argument throws, and the port falls back to 3456.
        port = Integer.parseInt( args[0] );
        System.out.println( "port = " + port );
    } 
    catch( Exception e ) {
        System.out.println( "port = 3456 (default)");
        port = 3456;    
    }
    
    try {
      ServerSocket ss = new ServerSocket(port);
      Socket socket = null;
      System.out.println( "Debug Server waiting for client on port " + ss.getLocalPort() );
      // Queued before any client connects, so it heads the log.
      window.appendLater("-- FLASH DEBUGGER --\n");

      // One client at a time: the next accept waits until the current stream ends.
      while(true) {
	      socket = ss.accept();
	      System.out.println( "New connection accepted " +
	          socket.getInetAddress() + ":" + socket.getPort() );
	      window.appendLater("---- New Debug session started ----\n");
           
	      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	      try {
		      String line = null;
	          while ((line = in.readLine()) != null) {
	        	  
		        // A line starting with a NUL character loses that character before it is appended.
		        if(line.startsWith("\0")){
		        	window.appendLater(line.substring(1) + "\n");	 	
		        }
		        else
		        {
		        	window.appendLater( line + "\n");
		        }
				
		        // While scrolling is on, the caret follows the end of the log so the newest line
		        // stays visible. Like appendLater this runs on the event thread, after the line.
		        SwingUtilities.invokeLater(new Runnable() {
		        	public void run() {
		        		if(flagToggle<1){
		        			window.textarea.setCaretPosition(window.textarea.getDocument().getLength());
		        		}
		        	}
		        });
	          } // end while
          }
	        catch(IOException e) {
		        System.out.println("catch from while");
		        System.out.println(e);
	        }
	        	        
	        // Reached at end of stream or after a read error; the socket is closed and an end
	        // banner appended before the next accept.
	        try {
		        socket.close();
		        System.out.println("Connection closed by client");
		        window.appendLater("---- Debug Session Ended ----\n");
	        }
	        catch(IOException e) {
		        System.out.println(e);
	        }
        } // end master while
      }
      catch(IOException e) {
		  System.out.println(e);
      }
    } // end main
        
}// end class
