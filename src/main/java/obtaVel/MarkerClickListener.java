package obtaVel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/*
 * MarkerClickListener
 *
 * Shows the text of the marker that was last pressed.
 */
class MarkerClickListener extends MouseAdapter {
	
	private final flashDebug owner;
	
	MarkerClickListener(flashDebug owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Reads marker.mIterator, which MarkerSelectListener sets when a marker is pressed.
	 */
	public void mousePressed(MouseEvent e){
		System.out.println("see if mouse was clicked"); 
		owner.markers.elementAt(marker.mIterator).showMarkedText(owner.textarea);
	}
}
