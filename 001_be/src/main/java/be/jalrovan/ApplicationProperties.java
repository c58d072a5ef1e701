package be.jalrovan;

public class ApplicationProperties
{
	/** the version of the pom */
	public static final String version = "1.0.0";
}
