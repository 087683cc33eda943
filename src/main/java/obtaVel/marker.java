package obtaVel;

import java.awt.Color;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * One search match: start and end offsets in the log and the line of the end offset.
 */
public class marker extends iconButton {

	int markerNumber;
	private int startIndex;
	private int endIndex;
	private int lineNumber;
	/**
	 * Shared by all markers: the markerNumber of the marker last pressed.
	 */
	public static int mIterator = 0;

	marker(URL url){
		super(url);
		addMouseListener(new MarkerEventLogger(this));
	}

	/**
	 * markerNumber is the marker's index in flashDebug.markers.
	 */
	marker(URL url, int markerNumber){
		super(url);
		this.markerNumber = markerNumber;
		addMouseListener(new MarkerSelectListener(this));
	}
	
    /**
     * Selects the match from startIndex to endIndex and scrolls it into view. A
     * BadLocationException leaves the view unchanged.
     */
    public void showMarkedText(JTextArea textarea){
        try {
	        textarea.setCaretPosition(getStartIndex());
	        Rectangle r = textarea.modelToView(getStartIndex());
	        textarea.scrollRectToVisible(r);
	        textarea.moveCaretPosition(getEndIndex());
	        textarea.setSelectedTextColor(Color.red);
	        textarea.getCaret().setSelectionVisible(true);
        } catch (BadLocationException e){
        }     
    }

    /*
     * Encapsulate tool bubble stuff
     */
    final void showToolBubble(){
    	// Shows a 1-based number, so markerNumber 0 appears as "# : 1".
    	this.setToolTipText("<html><p>Line Number: " + getLineNumber() + "</p><p># : " + (getMarkerNumber() + 1) + "</p></html>");
    	
    }
    
	/**
	 * @return the endIndex
	 */
	public int getEndIndex() {
		return endIndex;
	}


	/**
	 * @return the startIndex
	 */
	public int getStartIndex() {
		return startIndex;
	}


	/**
	 * @param endIndex the endIndex to set
	 */
	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}


	/**
	 * @param startIndex the startIndex to set
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}


	/**
	 * @return the lineNumber
	 */
	public int getLineNumber() {
		return lineNumber;
	}


	/**
	 * @param lineNumber the lineNumber to set
	 */
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}


	/**
	 * @return the markerNumber
	 */
	public int getMarkerNumber() {
		return markerNumber;
	}


	/**
	 * @param markerNumber the markerNumber to set
	 */
	public void setMarkerNumber(int markerNumber) {
		this.markerNumber = markerNumber;
	}


	/**
	 * @return the mIterator
	 */
	public static int getMIterator() {
		return mIterator;
	}


	/**
	 * @param iterator the mIterator to set
	 */
	public static void setMIterator(int iterator) {
		mIterator = iterator;
	}

}
