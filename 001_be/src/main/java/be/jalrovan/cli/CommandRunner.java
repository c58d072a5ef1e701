package be.jalrovan.cli;

import be.jalrovan.TDSMain;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program (no shell) and gives its standard output. Standard error goes to this
 * program's standard error, so an error text never counts as a result.
 */
public class CommandRunner
{
	private static final long TIMEOUT_SECONDS = 60;

	private final String[] command;

	public CommandRunner(String... command)
	{
		this.command = command;
	}

	/**
	 * The output goes through a file: a program that leaves a child in the background (a tunnel)
	 * keeps a pipe open after it ends.
	 *
	 * @return the standard output, null when the program could not run or did not end in time
	 */
	public String execute()
	{
		File out = null;
		Process process = null;
		try {
			out = File.createTempFile("command", ".out");
			process = new ProcessBuilder(command).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				process.destroy();
				TDSMain.cu.log.error("Command did not end in time: " + command[0]);
				return null;
			}
			return new String(Files.readAllBytes(out.toPath()));
		} catch (Exception e) {
			TDSMain.cu.log.error("Command failed: " + command[0], e);
			return null;
		} finally {
			if (out != null)
				out.delete();
		}
	}
}
