/*
 * Parses a list file from the gui_files directory, read as UTF-8, into IsguiUploadDescription
 * objects. The list must start and end with a line reading TT. Each line between them is split on
 * semicolons, and the number of fields decides which values come from the line and which get
 * defaults, such as TDS number 15101 or the current time. getGuiDescription returns the first
 * entry whose name matches, and getLocalIsguiConfigurations collects every entry keyed by prosoft
 * id. Read and parse errors are only logged, so callers get null or a partly filled table.
 */
package be.jalrovan.doip.ethernet.cloud.connection.file;

import be.jalrovan.TDSCentrale;
import be.jalrovan.TDSMain;
import be.jalrovan.doip.exceptions.NbtParseException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Reads all stored GUI's from the File System and makes configuration data objects containing the files with metadata
 */

public class GuiFileReader {
	/**
	 * Name of the list file inside gui_files; it is opened again on each call.
	 */
	private final String configurationsListFileName;

	public GuiFileReader(String configurationsListFileName) {
		this.configurationsListFileName = configurationsListFileName;
	}

	/**
	 * Returns the first entry whose first field equals guiName, or null if none matches or an
	 * error occurs. With includeStreamToArtifact false the description has no stream, so calling
	 * getData on it throws NoSuchDataFileException.
	 */
	public IsguiUploadDescription getGuiDescription(String guiName, boolean includeStreamToArtifact) {
		InputStream fr = null;
		boolean endofFile = false;
		// Counts the non-matching lines before the match, so a match on the third entry gets
		// counter 2; it becomes the prosoft id only for lines with fewer than three fields.
		int counter = 0;
		BufferedReader df = null;
		try {
			// Open the list file
			fr = TDSCentrale.openInputStream("/jalrovan/httpdir/gui_files/", configurationsListFileName);
			df = new BufferedReader(new InputStreamReader(fr, "UTF-8"));

			// Read the first file line
			String line = df.readLine();

			// Parse the file
			if (line.trim().equals("TT")) {
				// Loop lines
				while ((line = df.readLine()) != null) {

					// A closing TT ends the loop; a match returns before the end-marker check, so
					// a list without the closing TT still yields matches found before its end.
					if (line.trim().equals("TT")) {
						endofFile = true;
						break;
					}

					// Split the line: fileName;modified;prosoftID;tdsNumber;filePath
					String[] parts = line.split(";");
					IsguiUploadDescription description = null;
					String guiFileName = parts[0];
					if (!guiFileName.equals(guiName)) {
						counter++;
						continue;
					}

					// One or two fields: only the name is used, with counter as id, TDS number
					// 15101 and the current time as timestamp.
					if (parts.length < 3) {
						if (includeStreamToArtifact) {
							description = new IsguiUploadDescription(
									openFileStream(guiFileName),
									"/jalrovan/httpdir/gui_files/" + guiFileName + ".gui",
									guiFileName, counter, 15101, System.currentTimeMillis());
						} else {
							description = new IsguiUploadDescription(
									null,
									"/jalrovan/httpdir/gui_files/" + guiFileName + ".gui",
									guiFileName, counter, 15101, System.currentTimeMillis());
						}
					} else if (parts.length < 4) {
						// Three fields, name;modified;prosoftID: for example "A;1700;7" gives id
						// 7, timestamp 1700 and TDS number 15101.
						if (includeStreamToArtifact) {
							description = new IsguiUploadDescription(
									openFileStream(guiFileName),
									guiFileName,
									"/jalrovan/httpdir/gui_files/" + guiFileName + ".gui",
									Integer.parseInt(parts[2]),
									15101, Long.parseLong(parts[1]));
						} else {
							description = new IsguiUploadDescription(
									null,
									guiFileName,
									"/jalrovan/httpdir/gui_files/" + guiFileName + ".gui",
									Integer.parseInt(parts[2]),
									15101, Long.parseLong(parts[1]));
						}
					} else {
						// Four or more fields: the TDS number comes from the fourth field, and the
						// stream is opened from the fifth field, used as a path.
						if (includeStreamToArtifact) {
							description = new IsguiUploadDescription(openFileStream(parts[4]), guiFileName,
									guiFileName, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
									Long.parseLong(parts[1]));
						} else {
							description = new IsguiUploadDescription(null, guiFileName,
									guiFileName,
									Integer.parseInt(parts[2]),
									Integer.parseInt(parts[3]),
									Long.parseLong(parts[1]));
						}
					}
					return description;
				}

				if (!endofFile) {
					throw new NbtParseException("Invalid end of file");
				}
			} else {
				throw new NbtParseException("Invalid start of file");
			}
		} catch (Exception e) {
			// Every failure lands here and the method returns null, including an empty file, where
			// trim on a null first line throws, and a field that is not a number.
			TDSMain.cu.log.warn("Could not read configuration", e);
		} finally {
			// Closing the reader below also closes fr, so fr is closed twice; any exception from
			// either close is ignored.
			if (fr != null) {
				try {
					fr.close();
				} catch (Exception e) {
				}
			}
			if (df != null) {
				try {
					df.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Builds a table keyed by Integer prosoft id; a later line with the same id replaces the
	 * earlier entry. On error, the entries added so far are still returned.
	 */
	public Hashtable getLocalIsguiConfigurations() {
		boolean endofFile = false;
		Hashtable result = new Hashtable();
		BufferedReader df = null;
		try {
			// Open the list file
			InputStream fr = TDSCentrale.openInputStream("/jalrovan/httpdir/gui_files/", configurationsListFileName);
			df = new BufferedReader(new InputStreamReader(fr, "UTF-8"));
			// Read the first file line
			String line = df.readLine();
			// Parse the file
			if (line.trim().equals("TT")) {
				// Loop lines
				while ((line = df.readLine()) != null) {
					if (line.trim().equals("TT")) {
						endofFile = true;
						break;
					}
					// Split the line: fileName;modified;prosoftID;tdsNumber;filePath
					String[] parts = line.split(";");
					IsguiUploadDescription description = null;
					String guiFileName = parts[0];
					// Entries without an id are numbered by table size plus one: on an empty table
					// the first one gets id 1. If a listed entry already holds that id, it is
					// replaced.
					if (parts.length < 3) {
						description = new IsguiUploadDescription(
								openFileStream(guiFileName),
								"/jalrovan/httpdir/gui_files/" + guiFileName + ".gui",
								guiFileName, result.size() + 1, 15101, System.currentTimeMillis());
					} else if (parts.length < 4) {
						description = new IsguiUploadDescription(
								openFileStream(guiFileName),
								guiFileName, "/jalrovan/httpdir/gui_files/" + guiFileName + ".gui", Integer.parseInt(parts[2]),
								15101, Long.parseLong(parts[1]));
					} else {
						// A non-numeric field here throws NumberFormatException, which the
						// RuntimeException handler catches, ending the whole parse.
						int tdsnumber = Integer.parseInt(parts[3]);
						// Only supported TDS numbers are kept
						if (tdsnumber == 15101 || tdsnumber == 15102 || tdsnumber == 16020) {
							description = new IsguiUploadDescription(openFileStream(parts[4]), guiFileName,
									guiFileName, Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
									Long.parseLong(parts[1]));
						} else {
							continue;
						}
					}
					result.put(description.getProsoftId(), description);
				}
				if (endofFile == false) {
					throw new NbtParseException("Invalid end of file");
				}
			} else {
				throw new NbtParseException("Invalid start of file");
			}
		} catch (NbtParseException ne) {
			// Only the message is logged for parse errors; the table built so far is returned.
			TDSMain.cu.log.critical("Failed to correctly parse iSGUI configurations: " + ne.getMessage());
		} catch (IOException e) {
			TDSMain.cu.log.critical("Failed to read iSGUI configurations", e);
		} catch (RuntimeException e) {
			TDSMain.cu.log.critical("Failed to correctly parse iSGUI configurations", e);
		} finally {
			// Closing the BufferedReader also closes the stream opened from the list file.
			if (df != null) {
				try {
					df.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Opens the path exactly as given, without the gui_files prefix used for the list file.
	 */
	private InputStream openFileStream(String fullFilePath) throws FileNotFoundException {
		return TDSCentrale.openInputStream(fullFilePath);

	}
}
