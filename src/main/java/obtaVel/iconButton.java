/*
 * Makes a button that shows only its image, painting no fill, border or focus ring.
 */
package obtaVel;

import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class iconButton extends JButton {

  public iconButton(URL url) {
    super( new ImageIcon(url) );

    setContentAreaFilled(false);
    setBorderPainted(false);
    setFocusPainted(false);
  }
  
}
