package it.zenviro.sico.conn;

import com.ibm.as400.access.AS400Text;

import it.zenviro.sico.fun.parser.FUN;

/**
 * Turns a fun into the bytes written to the request queue: its text in the session's CCSID.
 */
public class InputCalculator {

	private int ccsid;

	public void setCcsid(int ccsid) {
		this.ccsid = ccsid;
	}

	public byte[] toByte(FUN fun) {
		String text = fun.getFun();
		// One byte per character: "F(;;)" becomes 5 bytes. Call setCcsid first, or ccsid stays 0.
		return new AS400Text(text.length(), ccsid).toBytes(text);
	}
}
