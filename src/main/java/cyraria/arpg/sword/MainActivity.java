/*
 * Declares a subclass of Display that adds no fields or methods of its own.
 */
package cyraria.arpg.sword;

import javax.microedition.lcdui.Display;

public class MainActivity extends Display {
}
