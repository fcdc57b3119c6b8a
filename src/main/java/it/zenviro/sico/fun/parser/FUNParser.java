package it.zenviro.sico.fun.parser;

/**
 * Turns a fun's text into a FUN; the server checks the rest of its syntax.
 */
public class FUNParser {

	public FUN parse(String fun) {
		String text = fun.trim();
		String messaggio = null;
		if (text.startsWith("F(")) {
			messaggio = "FUN";
		} else if (text.startsWith("C(")) {
			messaggio = "COM";
		}
		// Stores the untrimmed text. Any other start, such as "f(", leaves messaggio null.
		return new FUN(fun, messaggio);
	}
}
