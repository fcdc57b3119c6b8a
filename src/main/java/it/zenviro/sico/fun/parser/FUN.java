package it.zenviro.sico.fun.parser;

/**
 * A parsed fun: its text and the kind of message it is ("FUN" for F(...), "COM" for C(...)).
 */
public class FUN {

	private String fun;
	private String messaggio;
	/**
	 * No fun syntax for a run-as user is known here, so the parser leaves it unset.
	 */
	private String runAs;

	public FUN() {
	}

	/**
	 * Package-private, so filled FUNs come from this package. The no-argument constructor leaves
	 * every field null.
	 */
	FUN(String fun, String messaggio) {
		this.fun = fun;
		this.messaggio = messaggio;
	}

	public String getFun() {
		return fun;
	}

	public String getMessaggio() {
		return messaggio;
	}

	public String getRunAs() {
		return runAs;
	}

	public boolean isRunAsSetted() {
		return runAs != null;
	}
}
