package obtaVel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/*
 * MarkerSelectListener
 *
 * Remembers the pressed marker and shows its tool tip on hover.
 */
class MarkerSelectListener extends MouseAdapter {
	private final marker owner;

	MarkerSelectListener(marker owner)
	{
	    this.owner = owner;
	}
	
	/**
	 * Records this marker as the last one pressed, for MarkerClickListener to read.
	 */
	public void mousePressed(MouseEvent e){
		marker.setMIterator(owner.markerNumber);
	}
	
	public void mouseEntered(MouseEvent e)
	{
		owner.showToolBubble();
	}
}
