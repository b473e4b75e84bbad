/*
 * Index constants that callers pass to SerialListener.enable(). Each group numbers its choices
 * from 0, and enable() translates an index into the real setting, so a value here is not the
 * setting itself (baud_9600 is 3, and data_8 is 1).
 */
package com.galletia.galletia_pro;

public class SerialPort {
	/* baud rate */
	public static final int baud_1200 = 0;
	public static final int baud_2400 = 1;
	public static final int baud_4800 = 2;
	public static final int baud_9600 = 3;
	public static final int baud_19200 = 4;
	public static final int baud_38400 = 5;
	public static final int baud_57600 = 6;
	public static final int baud_115200 = 7;

	/* data bits */
	public static final int data_7 = 0;
	public static final int data_8 = 1;

	/* stop bits */
	public static final int stop_1 = 0;
	public static final int stop_2 = 1;

	/* parity */
	public static final int parity_even = 0;
	public static final int parity_none = 1;
	public static final int parity_odd = 2;

	/* flow control */
	public static final int autortscts = 0;
	public static final int autoxonxoff = 1;
	public static final int manual = 2;

}
