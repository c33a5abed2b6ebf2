// Stand-in for the Nokia UI API's DeviceControl (com.nokia.mid.ui), which no served package has:
// a plain device stand-in that remembers the backlight level it was given.
package com.nokia.mid.ui;

public class DeviceControl {
	private static int lights;

	public static void setLights(int num, int level) {
		lights = level;
	}
}
