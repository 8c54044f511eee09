package it.sirius.serial;

import it.sirius.model.Packet;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * 
 * Serial commands.
 *
 */

public class SerialLink {
	
	/**
	 * The instance fields only describe one entry; all port I/O goes through the static members
	 * below.
	 */
	private String name;
	public int channel;
	public String label;
	public String value;
	
	// JSSC port
	private static SerialPort port;
	
	public SerialLink(String name, String label) {
		this.name = name;
		this.label = label;
		this.value = "";
		this.channel = -1;
	}

	public SerialLink(int channel, String label) {
		this.name = "";
		this.label = label;
		this.value = "";
		this.channel = channel;
	}
	
	/**
	 * Open a USB port.
	 * 
	 * @param portName The port name or path
	 * @param baudRate The communications speed (ignored, 115200 is always used)
	 */
	public static void openConnection(String portName, int baudRate) throws SerialPortException {
		// create
		port = new SerialPort(portName);
		// open the port
		if (port.openPort() == false) {
			throw new SerialPortException(portName, "openConnection", "cannot open port");
		}
		// set parameters = use always 115200, 8, 1, 0
		if (port.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE) == false) {
			port.closePort();
			throw new SerialPortException(portName, "openConnection", "cannot set params");
		}
	}
	
	/**
	 * Get the status of the port.
	 * 
	 * @return true if opened
	 */
	public static boolean isOpened() {
		// Before the first openConnection there is no port object, so this reports closed instead
		// of throwing.
		if (port == null) {
			return false;
		} else {
			return port.isOpened();
		}
	}

	/**
	 * Close the USB port.
	 * 
	 */
	public static void closeConnection() {
		try {
			// Calling this again, or before any open, does nothing.
			if ((port != null) && port.isOpened()) {
				// close port
				port.closePort();
				// A short pause after closing, before the same or another port is opened again.
				Thread.sleep(20);
			}
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Drain remaining data from the serial channel (10 reads, 10 ms apart).
	 * 
	 */
	public static void drainInput() {
		// Discards stale input for about 100 ms (10 reads with 10 ms between them).
		drainBytes(10, 10);
	}
	
	/**
	 * Drain some bytes from the serial channel.
	 * 
	 * @param tries The number of reads
	 * @param timeout Unused, the delay between reads is always 10 ms
	 */
	public static void drainBytes(int tries, long timeout) {
		// The loop ends on the first exception, so a closed or null port just ends the drain
		// quietly.
		try {
			// discard the given number of blocks of remaining bytes
			int num = tries;
			while (num > 0) {
				port.readBytes();
				Thread.sleep(10);
				num--;
			}
		} catch (Exception ex) {
			return;
		}
	}

	// compute unlock command
	private static String unlockCommand() {
		// the password is stored as a hex string
		String cmd = "AT+PW=XYZ\r\n";
		// The XYZ placeholder is replaced by the characters decoded from the hex constant, one
		// character per two hex digits.
		String ret = cmd.replace("XYZ", new String(hexToBytes("653d322e373138")));
		return ret;
	}
	
	// send command and return immediately
	private static boolean sendCommand(String cmd) {
		try {
			// clear serial in buffer
			drainInput();
			// send command enabled or disabled
			boolean sent = port.writeString(cmd);
			// give some time to process
			Thread.sleep(250);
			// return sent ok
			return sent;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}
	
	// read response
	private static String readResponse() throws SerialPortException {
		// Takes whatever is buffered right now. Null means no bytes arrived.
		byte[] data = port.readBytes();
		String str;
		if (data == null) {
			return null;
		} else {
			str = new String(data);
			// Example: "1.2\r\nOK\r\n" becomes "1.2". Replies without OK are returned unchanged.
			if (str.contains("\r\nOK\r\n")) {
				str = str.replace("\r\nOK\r\n", ""); // output: "value\r\n"
				str = str.replace("\r\n", "");
			}
			// Checked after the OK handling, so any reply containing ERROR comes back as just
			// "ERROR".
			if (str.contains("\r\nERROR\r\n")) {
				str = "ERROR";
			}
			return str;
		}
	}
	
	public static String getDisplayLanguage() {
		try {
			String cmd = "AT+S:Language?\r\n";
			sendCommand(cmd);
			String resp = readResponse();
			return resp;
		} catch (Exception ex) {
			return "";
		}
	}
	
	public static String getFirmwareVersion() {
		try {
			String cmd = "AT+G:FirmwareVersion?\r\n";
			sendCommand(cmd);
			String resp = readResponse();
			return resp;
		} catch (Exception ex) {
			return "";
		}
	}
	
	/**
	 * Settings writes are sent only after the unlock command. The value is inserted as given,
	 * without any checks.
	 */
	public static boolean setLanguage(String value) {
		boolean ret = false;
		try {
			String pw = unlockCommand();
			sendCommand(pw);
			String cmd = "AT+S:Language=XYZ\r\n";
			String data = cmd.replace("XYZ", value);
			sendCommand(data);
			String resp = readResponse();
			// Anything other than no reply or "ERROR" counts as success.
			if ((resp==null) || resp.equals("ERROR")) {
				ret = false;
			} else {
				ret = true;
			}
			return ret;
		} catch (Exception ex) {
			return false;
		}
	}

	public static String getManufacturerId() {
		try {
			String cmd = "AT+G:ManufacturerID?\r\n";
			sendCommand(cmd);
			String resp = readResponse();
			return resp;
		} catch (Exception ex) {
			return "";
		}
	}
	
	public static String getUnit() {
		try {
			String cmd = "AT+S:Unit?\r\n";
			sendCommand(cmd);
			String resp = readResponse();
			return resp;
		} catch (Exception ex) {
			return "";
		}
	}

	public static boolean setUnit(String value) {
		boolean ret = false;
		try {
			String pw = unlockCommand();
			sendCommand(pw);
			String cmd = "AT+S:Unit=XYZ\r\n";
			String data = cmd.replace("XYZ", value);
			sendCommand(data);
			String resp = readResponse();
			if ((resp==null) || resp.equals("ERROR")) {
				ret = false;
			} else {
				ret = true;
			}
			return ret;
		} catch (Exception ex) {
			return false;
		}
	}
	
	public static String getMountingPos() {
		try {
			String cmd = "AT+S:MountingPos?\r\n";
			sendCommand(cmd);
			String resp = readResponse();
			return resp;
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * The unlock reply is read here so that it is not mixed into the reply checked below.
	 */
	public static boolean setMountingPos(String value) {
		boolean ret = false;
		try {
			// unlock and read the answer
			String pw = unlockCommand();
			sendCommand(pw);
			readResponse();
			
			String cmd = "AT+S:MountingPos=XYZ\r\n";
			String data = cmd.replace("XYZ", value);
			// send normal command
			sendCommand(data);
			String resp = readResponse();
			if ((resp==null) || resp.equals("ERROR")) {
				ret = false;
			} else {
				ret = true;
			}
			return ret;
		} catch (Exception ex) {
			return false;
		}
	}
	
	// switch to CAN mode
	public static boolean initCan() {
		// Order: reset the CAN controller, set the filter, switch to class 80, then send the
		// configuration frame. Each step stops on no reply or "ERROR".
		try {
			// reset CAN controller
			String reset = "AT+CANUSBC=RESET\r\n";
			sendCommand(reset);
			String resp = readResponse();
			if ((resp==null) || resp.equals("ERROR")) {
				return false;
			}
			// set filter
			String filter = "AT+CANUSBF=E,XYZ,0x00\r\n";
			String data = filter.replace("XYZ", "0x9111BBBB");
			sendCommand(data);
			resp = readResponse();
			if ((resp==null) || resp.equals("ERROR")) {
				return false;
			}
			// set class 80
			String fixed = "AT+FCLASS=XYZ\r\n";
			data = fixed.replace("XYZ", "80");
			sendCommand(data);
			resp = readResponse();
			if ((resp==null) || resp.equals("ERROR")) {
				return false;
			}
			// send CAN configuration frame
			boolean res = sendConfigFrame(false);
			if (res == false) {
				return false;
			}
			// wait
			Thread.sleep(100);
			// drain input
			drainInput();
			return true;
		} catch (Exception ex) {
			return false;
		}

	}
	
	public static boolean resetToDataMode() {
		boolean ret = false;
		try {
			// nothing to reset
			if (!isOpened()) {
				// With no open port there is no mode to leave, so this counts as success.
				return true;
			}
			// drain
			drainInput();
			// send reset frame
			sendConfigFrame(true);
			// wait
			Thread.sleep(1100);
			// enter CMD
			sendCommand("+++");
			Thread.sleep(1100);
			// drain
			drainInput();
			// check status
			String cmd = "AT+FCLASS?\r\n";
			sendCommand(cmd);
			String resp = readResponse();
			// Success only if the device reports class "0".
			if ((resp!=null) && !resp.equals("ERROR") && resp.equals("0")) {
				ret = true;
			}
			return ret;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Send a CAN configuration or a reset packet (according to the reset flag).
	 *  
	 * @param reset true for the reset frame, false for the configuration frame
	 * @return true if the frame was written
	 */
	private static boolean sendConfigFrame(boolean reset) {
		// sent results
		boolean sent = false;
		try {
			// compute data
			byte[] data = new byte[15];
			// Frame layout (15 bytes): bytes 0-2 are the header, 3-6 the identifier, 7 the
			// command. Both config and reset frames leave the rest as zero.
			data[0] = (byte)0xB2;
			data[1] = (byte)0x02;
			data[2] = (byte)0x08;
			data[3] = (byte)0x91;
			data[4] = (byte)0x11;
			data[5] = (byte)0xCC;
			data[6] = (byte)0xCC;
			// send CAN configuration frame if no reset
			if (reset == true) {
				data[7] = (byte)0x0E;
			} else {
				data[7] = (byte)0x0D;
			}
			data[8] = (byte)0;
			data[9] = (byte)0;
			data[10] = (byte)0;
			data[11] = (byte)0;
			data[12] = (byte)0;
			data[13] = (byte)0;
			data[14] = (byte)0;
			sent = port.writeBytes(data);
			Thread.sleep(250);
			return sent;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Send a read request (according to the RPN).
	 *  
	 * @param RPN The RPN to retrieve
	 * @return true if the request was written
	 */
	public static boolean sendRequest(int RPN) {
		// sent results
		boolean sent = false;
		try {
			// compute data
			byte[] data = new byte[15];
			data[0] = (byte)0xB2;
			data[1] = (byte)0x02;
			data[2] = (byte)0x08;
			data[3] = (byte)0x91;
			data[4] = (byte)0x11;
			data[5] = (byte)0xAA;
			data[6] = (byte)0xAA;
			// The RPN is sent big-endian and only its low 16 bits are used. Example: 0x0123 gives
			// data[7]=0x01, data[8]=0x23.
			data[7] = (byte)(RPN >> 8);
			data[8] = (byte)(RPN & 0xFF);
			// Byte 9 is the request kind: 1 here for a read, 2 in sendWrite for a write.
			data[9] = (byte)1;
			data[10] = (byte)0;
			data[11] = (byte)0;
			data[12] = (byte)0;
			data[13] = (byte)0;
			data[14] = (byte)0;
			sent = port.writeBytes(data);
			Thread.sleep(200);
			return sent;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Send a write request (according to the RPN).
	 *  
	 * @param RPN The RPN to update
	 * @return true if the request was written
	 */
	public static boolean sendWrite(int RPN, byte[] value) {
		// sent results
		boolean sent = false;
		try {
			// compute data
			byte[] data = new byte[15];
			data[0] = (byte)0xB2;
			data[1] = (byte)0x02;
			data[2] = (byte)0x08;
			data[3] = (byte)0x91;
			data[4] = (byte)0x11;
			data[5] = (byte)0xAA;
			data[6] = (byte)0xAA;
			data[7] = (byte)(RPN >> 8);
			data[8] = (byte)(RPN & 0xFF);
			data[9] = (byte)2;
			data[10] = (byte)0;
			// value needs at least 4 bytes. A shorter array throws, which is caught, so the method
			// returns false.
			data[11] = value[0];
			data[12] = value[1];
			data[13] = value[2];
			data[14] = value[3];
			sent = port.writeBytes(data);
			Thread.sleep(200);
			return sent;
		} catch (Exception ex) {
			return false;
		}
	}
	
	/**
	 * Read the received packet.
	 *  
	 * @param RPN The RPN used in the request
	 * @return The read packet or null
	 */
	public static Packet readPacket(int RPN) {
		byte[] data;
		byte b0, b1, b2, b3, b4, b5, b6, b7, b8, b9;
		try {
			// read bytes
			data = port.readBytes();
			if (data == null) {
				return null;
			}
			// invalid packet
			if (data.length != 15) {
				return null;
			}
			b0 = data[0];
			b1 = data[1];
			b2 = data[2];
			if (((b0 & 0xFF) != 0xB2) || (b1 != 0x02) || (b2 != 0x08)) {
				return null;
			}
			// read packet
			b3 = data[3];
			b4 = data[4];
			b5 = data[5];
			b6 = data[6];
			// check packet identifier (0x1111BBBB)
			if (((b3 & 0x7F) != 0x11) || ((b4 & 0xFF) != 0x11) || ((b5 & 0xFF) != 0xBB) || ((b6 & 0xFF) != 0xBB)) {
				return null;
			}
			// read RPN
			b7 = data[7];
			b8 = data[8];
			// Example: b7=0x00, b8=0x01 gives rpn 1. Only replies to the RPN that was requested
			// are accepted.
			int rpn = ((b7 & 0xFF) << 8) | (b8 & 0xFF);
			if (rpn != RPN) {
				return null;
			}
			// read data
			b9 = data[9];
			// Byte 10 is skipped. The payload is always bytes 11-14.
			byte b11 = data[11];
			byte b12 = data[12];
			byte b13 = data[13];
			byte b14 = data[14];
			// pack
			Packet pack = new Packet();
			pack.id = rpn;
			pack.dataType = b9;
			pack.data = new byte[4];
			pack.data[0] = b11;
			pack.data[1] = b12;
			pack.data[2] = b13;
			pack.data[3] = b14;
			return pack;
		} catch (Exception ex) {
			return null;
		}
	}
	
	public static String getSerialNumber() {
		try {
			String cmd = "AT+G:SerialNumber?\r\n";
			sendCommand(cmd);
			String resp = readResponse();
			return resp;
		} catch (Exception ex) {
			return "";
		}
	}
	
	public static byte[] hexToBytes(String s) {
		// fix hex string length
		if (s.length() % 2 != 0) {
			String zero = "0" + s;
			s = zero;
		}
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
		    data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	// rethrow a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generics erase the cast, so checked exceptions pass through undeclared. The return type
		// lets callers write "throw sneakyThrow(ex)".
		throw (T) thrown;
	}

}
