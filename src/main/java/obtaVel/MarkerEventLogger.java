/*
 * Prints a console line when the mouse presses on or enters the component it listens to; changes
 * no state.
 */
package obtaVel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MarkerEventLogger extends MouseAdapter {
	private final marker owner;
	
	MarkerEventLogger(marker owner){
		this.owner = owner;
	}
	
	public void mousePressed(MouseEvent e){
		System.out.println("mouse pressed"); 
	}
	
	public void mouseEntered(MouseEvent e){
		System.out.println("mouse entered");
	}
	
}
