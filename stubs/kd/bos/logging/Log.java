// Stand-in for the platform's API: a logger writing to standard error.
package kd.bos.logging;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void info(String message) {
		System.err.println("INFO " + name + " - " + message);
	}
}
