import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base MIDlet class with persistent storage and helper functions.
 * Provides the locale based string table, record store management, settings
 * and resource reading. Game specific parts are overridable through the
 * hooks (e.g. {@link #createMenu()}).
 */
public class DataStoreMidlet extends MIDlet implements CommandListener {

	public static final int MODE_NONE = 0;

	/** User key stored with and checked against the saved record. */
	public String userKey = null;

	/**
	 * Exit button of the menu.
	 */
	public Command exitCommand;

	/** Name of the record store holding the saved data. */
	private final String storeName = "DataHS2002";
	/** Static salt used to lightly obfuscate the persisted store content. */
	private String saltKey = "Afgh6Sg";

	/** Main canvas of the application. */
	BreakoutCanvas menu;

	/**
	 * Display instance of our application.
	 */
	public Display display;

	/**
	 * Array of flags indicating if the level is already unlocked.
	 */
	public byte[] unlocked = new byte[10];

	/**
	 * Sound/music is turned on.
	 */
	public boolean soundOn = true;

	/**
	 * Hints (bricks showing the hidden text) are turned on.
	 */
	public boolean hintsOn = true;

	/**
	 * Additional option flag.
	 */
	public boolean extraOptionOn = true;

	/**
	 * Seed of the pseudo random generator used by nextRandom.
	 */
	static long randomSeed = System.currentTimeMillis();

	/** Persisted settings. */
	Hashtable settings = new Hashtable();

	/**
	 * Loads the locale dependent string table
	 */
	public void loadStrings(DataInputStream dis) {
        try {
            String locale = System.getProperty("microedition.locale");
                int count = dis.readInt();
                int i = 0;
                String name;
                int length;
                do {
                    name = dis.readUTF();
                    length = dis.readInt();
                } while (++i < count && !name.equals(locale));
                // The skip offset is the entry's stored length minus 8 bytes per header already
                // read, minus 4. For example, with length 500 and a match at the second header (i
                // = 2), it skips 500 - 16 - 4 = 480 bytes. The loop stops at the last header when
                // no locale matches, so that table is used.
                dis.skip(length-8*i-4);
                i = dis.readInt();
                String[] newStrings;
                for (int j = 0; j<i; j++) {
                	int id = dis.readInt();
                	// String ids are sparse and may exceed the table. The array grows by doubling
                	// until the id fits. For example, length 250 and id 600 give 500 and then
                	// 1000. Existing entries are copied and the rest stay null.
                	if (id >= strings.length) {
                		int l = strings.length;
                		do
                		{
                			l <<= 1;
                		} while (id >= l);
	                	newStrings = new String[l];
	                	System.arraycopy(strings, 0, newStrings, 0, strings.length);
	                	strings = newStrings;
                	}
                	strings[id] = dis.readUTF();
                }
                dis.close();
        } catch (Exception ioe) {
        }
	}

	/**
	 * Translated strings for the current locale.
	 */
	String[] strings = new String[250];

	/**
	 * Obtains the localized string for a string id.
	 */
	public String getString(int id) {
		return strings[id];
    }

    /**
     * Contents of current page of data.
     */
    byte[] pageData;

    /**
     * Loads a specific entry from the data file.
     */
    public void loadEntry(int entryid) {
    	pageData = readEntry(entryid);
    }

    /**
     * Finds the value of a specific key within a loaded data entry.
     */
    public int findValue(int key) {
		for (int i = 0; i < pageData.length; i+=4) {
			// The page is a list of 4-byte records, each a big-endian 16-bit key followed by a
			// 16-bit value. The first match wins. Values lie in 0..65535, so -1 can only mean "not
			// found". loadEntry must have filled pageData before this is called.
			if (key == ((pageData[i]&0xFF) << 8) + (pageData[i+1]&0xFF))
				return ((pageData[i+2]&0xFF) << 8) + (pageData[i+3]&0xFF);
		}
		return -1;
	}

    /**
     * Clears the contents of the memory page (in order to keep the memory free).
     */
    public void clearData() {
    	pageData = null;
    }

    /**
     * Initialization of the MIDlet.
     */
	public DataStoreMidlet() {
		super();
		setUserKey("01B220FB");
	}

	public void loadSettings() {
		loadStrings(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));

		// The store is read only once. A later startApp reloads strings and the resource but keeps
		// the in-memory state.
		if (entryKeys == null)
			loadFromStore();

		// Must come after the store is loaded, because it releases and replaces the cached
		// resource data.
		setResourceContext(this, "/res.raw");
	}



	public boolean canUnlock(int entryid) {
		return true;
	}


	/**
	 * Unlocks a specific level.
	 */
	public boolean unlock(int entryid) {
		if (entryid >= unlocked.length) return false;
		if (canUnlock(entryid)) {
			unlocked[entryid] = 1;
			// Unlocking entry 0 does not save here. checkRemaining saves right after calling it.
			if (entryid > 0) {
				saveToStore();
			}
			return true;
		} else {
			return false;
		}
	}

	public void putSetting(String key, String value, boolean save) {
		settings.put(key, value);
		if (save) {
			saveToStore();
		}
	}

	public void putSettingBytes(int key, byte[] value, boolean save) {
		// Byte values become a String using the platform default encoding, under the key "_" plus
		// the number.
		putSetting("_"+key, new String(value), save);
	}

	/**
	 * Loads the persisted level data from the record store.
	 */
	public final void loadFromStore() {
	    boolean reset = true;
	    RecordStore store = null;

	    createInputBox();

	    try {
		    store = RecordStore.openRecordStore(storeName, false);
		    RecordEnumeration  recEnum = store.enumerateRecords(null, null, false);
		    if (recEnum.numRecords() > 0) {
		    	byte[] rec = null;
		        rec = recEnum.nextRecord();
		        // Only the last record returned by the enumeration is used. saveToStore normally
		        // leaves just one.
		        while (recEnum.hasNextElement()) {
		            rec = recEnum.nextRecord();
		        }
		        scramble(rec);
			    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rec));
		    	// The first short holds the record length, patched in by saveToStore. For example,
		    	// a 300-byte record starts 0x01 0x2C. readShort is signed, so only records under
		    	// 32768 bytes pass this check. Any mismatch falls into the reset path.
		    	if (dis.readShort() != rec.length) throw new IOException();
				String userKeyStored = dis.readUTF();
				String userCodeStored = dis.readUTF();
				// An empty stored key or code skips its comparison. A non-empty one must equal the
				// current value or the record is treated as invalid and reset.
				if (userKeyStored.length() > 0 && !userKeyStored.equals(userKey) ||
					userCodeStored.length() > 0 && !userCodeStored.equals(userCode)) throw new IOException();
			    String currentImei = dis.readUTF();
			    String imei = System.getProperty("com.siemens.IMEI");
			    // A reset happens only when the IMEI property exists and differs from the stored
			    // one. Devices without the property never reset here.
			    reset = imei == null ? false : currentImei.equals(imei) == false;
			    dis.readFully(unlocked);
			    // Time is stored in whole seconds as an int and restored to milliseconds, so
			    // sub-second precision is lost.
			    lastTime = dis.readInt() * 1000L;
			    entryCount = dis.readInt();
			    bestScore = dis.readInt();
			    score = dis.readInt();
				// entryKeys must already hold at least entryCount slots. createInputBox above
				// allocates maxEntries of them, so a stored count above maxEntries throws and
				// triggers a reset.
				for (int j = 0; j < entryCount; j++) {
					String key = dis.readUTF();
					entryKeys[j] = key;
					entryPriorities[j] = dis.readInt();
				}
				limitReached = dis.readBoolean();
				enteredCode = dis.readUTF();
				remaining = dis.readInt();
				int size = dis.readInt();
				for (int j = 0; j < size; j++) {
                    String key = dis.readUTF();
                    String value = dis.readUTF();
                    settings.put(key, value);
                }
			} else {
				reset = true;
			}
		    store.closeRecordStore();
	    } catch (Exception ex) {
	    	try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
	    	reset = true;
	    }

	    // A missing, short or mismatching record clears entries and unlocks and writes a fresh
	    // record, so the next load finds a valid one.
	    if (reset) {
			resetEntries();
			for (int i = 0; i < unlocked.length; i++)
				unlocked[i] = 0;
			saveToStore();
		}

	}

	/**
	 * Set while a record is being written.
	 */
	boolean saving = false;

	/**
	 * Stores the level data into the record store.
	 */
	public void saveToStore() {
		RecordStore store = null;
		try {
			saving = true;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Placeholder for the length, overwritten below once the total size is known.
			dos.writeShort(0);
		    dos.writeUTF(userKey != null ? userKey : "");
		    dos.writeUTF(userCode != null ? userCode : "");
			String imei = System.getProperty("com.siemens.IMEI");
			dos.writeUTF(imei != null ? imei : "");
			dos.write(unlocked);
			dos.writeInt((int)(lastTime / 1000L));
			dos.writeInt(entryCount);
			dos.writeInt(bestScore);
			dos.writeInt(score);
    	    for (int i = 0; i < entryCount; i++) {
    	    	dos.writeUTF(entryKeys[i]);
    	    	dos.writeInt(entryPriorities[i]);
    	    }
    	    dos.writeBoolean(limitReached);
    	    dos.writeUTF(enteredCode != null ? enteredCode : "");
    	    dos.writeInt(remaining);
			dos.writeInt(settings.size());
    	    if (!settings.isEmpty()) {
    	        Enumeration k = settings.keys();
                Enumeration v = settings.elements();
                while (k.hasMoreElements()) {
                    dos.writeUTF((String)k.nextElement());
                    dos.writeUTF((String)v.nextElement());
                }
    	    }
			byte[] rec = baos.toByteArray();
			// Length bytes go in big-endian before scrambling, matching the readShort check on
			// load.
			rec[0]= (byte)(rec.length >> 8);
			rec[1]= (byte)(rec.length & 0xFF);
			scramble(rec);
			store = RecordStore.openRecordStore(storeName, true);
    	    // The new record is added before any old one is deleted. A failure in between leaves
    	    // at least one readable record, and loading picks the last one.
    	    int newIndex = store.addRecord(rec, 0, rec.length);
    	    store.closeRecordStore();
			saving = false;
            store = RecordStore.openRecordStore(storeName, true);
            RecordEnumeration recEnum = store.enumerateRecords(null, null, false);
            int recs = store.getNumRecords();
            // Every record except the one just added is deleted, keeping the store at a single
            // record.
            for (int i = 0; i < recs; i++) {
                int index = recEnum.nextRecordId();
                if (index != newIndex) {
                    store.deleteRecord(index);
                }
            }
			store.closeRecordStore();
		} catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
		}
	}

	private final void scramble(byte[] data) {
		byte[] key = saltKey.getBytes();
	    for (int i = 0; i < data.length; i++) {
	    	// XOR with the repeating salt and the low 8 bits of the index is its own inverse, so
	    	// the same call both encodes and decodes. Mixing in the index makes equal bytes at
	    	// different offsets differ.
	    	data[i] ^= key[i%key.length] ^ i;
   	    }
	}

	boolean sessionActive = true;

	/**
	 * Refills the remaining attempts when they are used up, provided that
	 * entry 0 can be unlocked.
	 * @return true if a game can be played
	 */
	boolean checkRemaining() {
		if (remaining == 0) {
	    	if (!unlock(0))
	    		return false;
			// Refill happens only once the count is exactly 0, then it is persisted.
			remaining = 10;
			saveToStore();
		}
		return true;
	}

	/**
	 * Decrements the remaining attempts and saves them.
	 */
	void decrementRemaining() {
	    remaining--;
		saveToStore();
	}


	/**
	 * Remaining attempts, refilled by checkRemaining.
	 */
	int remaining;

	/**
	 * Sets the user key.
	 */
	public final void setUserKey(String key) {
		this.userKey = key;
	}


	/**
	 * Indicates whether the input box is shown when a level is finished.
	 */
	public final boolean isReady() {
		return true;
	}

	/**
	 * Indicates the trial version, which adds the check command and checks
	 * the entered code when a level is finished.
	 */
	public boolean isTrial() {
		return false;
	}

	/**
	 * Returns true if the given result is allowed.
	 */
	public final boolean isAllowed(int index) {
		return true;
	}

	/**
	 * Alert box used to display dialogs
	 */
	Alert alert;

	/**
	 * Shows a message in the alert box.
	 */
	public void showMessage(String text) {
	    alert.setString(text);
        Display.getDisplay(this).setCurrent(alert);
	}

    /**********************************************************************
     * Resource reading code
     *
     **********************************************************************/

    /**
     * Reads a raw resource file. The resource is in following format:
     *
     * INT     size
     * DATA    resourcedata
     *
     */
    public static byte[] readResource(Object context, String resourceName) {
        try {
        	DataInputStream dis = new DataInputStream(context.getClass().getResourceAsStream(resourceName));
            byte[] data = new byte[dis.readInt()];
            dis.readFully(data);
            dis.close();
            return data;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Reads a sized resource into the given buffer.
     */
    public static void readResourceInto(Object context, String resourceName, byte[] data) {
    	DataInputStream dis = new DataInputStream(context.getClass().getResourceAsStream(resourceName));
    	try {
            // Reads at most the buffer length, so a larger declared size is truncated. A short
            // read may leave the tail untouched.
            dis.read(data, 0, Math.min(dis.readInt(), data.length));
            dis.close();
          } catch (Exception e) {
          }
    }

    /**
     * Enables storing all of the embedded data in a byte array.
     */
    static boolean useEmbedded = true;

    /**
     * Current context used to extract files from the resource file.
     */
    static Object context;

    /**
     * Current resource file name.
     */
    static String resourceName;

    /**
     * Sets the resource context for subsequent entry read calls.
     */
    public static void setResourceContext(Object context, String resourceName) {
        // Releasing first drops the old cache and closes the record store before the new context
        // takes effect.
        releaseData();
        DataStoreMidlet.context = context;
        DataStoreMidlet.resourceName = resourceName;
        if (useEmbedded) {
            embeddedData = readResource(context, resourceName);
        }
    }

    /**
     * Frees all of the allocated resource data.
     */
    public static void releaseData() {
    	embeddedData = null;
        directory = null;
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // Requests collection so the released arrays can be reclaimed before a new resource is
        // loaded.
        System.gc();
    }

    /**
     * Extracted data size (used by openEntry).
     */
    static int dataSize;

    /**
     * Data type of the last entry found by openEntry or readEntry.
     */
    static int dataType;

    /**
     * Opens a specific entry in a raw resource file. It simply searches through
     * the table and positions stream at the correct position. After this call
     * it is possible to read the contents using the returned stream. The
     * method returns null if the entry is not found.
     */
    public static InputStream openEntry(int entryId) {
        try {
            DataInputStream dis;
            if (embeddedData != null) {
                dis = new DataInputStream(new ByteArrayInputStream(embeddedData));
            } else if (recordStore != null) {
                int i = 0;
                // The directory holds 3-byte triples: id, type and record id. Ids and record ids
                // are limited to 0..255.
                while ((directory[i] & 0xFF) != entryId && i < directory.length)
                	i += 3;
                if (i >= directory.length)
                    return null;
                dataType = directory[i+1] & 0xFF;
                return new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(directory[i+2] & 0xFF)));
            } else {
            	dis = new DataInputStream(context.getClass().getResourceAsStream(resourceName));
            	dis.skip(4);
            }

            int i = 0;
            int entries = dis.read();
	        int hdrId, type, dataPosition, dataPadding;
	        do {
	            hdrId = dis.readByte() & 0xFF;
	            type = dis.readByte() & 0xFF;
	            dataPosition = dis.readInt();
	            dataPadding = dis.readInt();
	        } while (++i < entries && entryId != hdrId);

            if (entryId != hdrId) {
                dis.close();
                return null;
            }

            // The stream sits just after the matched header. It skips the remaining headers (10
            // bytes each) and then the entry's offset within the data area.
            dis.skip((entries - i) * 10 + dataPosition);
            dataSize = dataPadding;
            dataType = type;
            return dis;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Entry data cache if present. Otherwise the entry is extracted
     * directly from the resource file.
     */
    static byte[] embeddedData;

    /**
     * Reads a specific entry from the raw resource file into a new array.
     * The method returns null if the entry is not found.
     */
    public static byte[] readEntry(int entryId) {
    	try {
	    	if (recordStore != null) {
	            int i = 0;
	            while ((directory[i] & 0xFF) != entryId && i < directory.length)
	                i+=3;
	            if (i >= directory.length)
	                return null;
		        dataType = directory[i+1] & 0xFF;
	    		return recordStore.getRecord(directory[i+2] & 0xFF);
	    	} else if (embeddedData != null) {
	    		byte entries = embeddedData[0];
		        int i = 0, j = 1;
		        int hdrId, type, tableSize, entrySize;
		        do {
		            hdrId = embeddedData[j] & 0xFF;
		            type = embeddedData[j+1] & 0xFF;
		            tableSize = ((embeddedData[j+2]&0xFF) << 24) +
		            	((embeddedData[j+3]&0xFF) << 16) +
		            	((embeddedData[j+4]&0xFF) << 8) +
		            	(embeddedData[j+5]&0xFF);
		            entrySize = ((embeddedData[j+6]&0xFF) << 24) +
		            	((embeddedData[j+7]&0xFF) << 16) +
		            	((embeddedData[j+8]&0xFF) << 8) +
		            	(embeddedData[j+9]&0xFF);
		            i++;
		            j+=10;
		        } while (i < entries && entryId != hdrId);

		        if (entryId != hdrId)
		            return null;

		        dataType = type;
		        byte[] data = new byte[entrySize];
		        // The data area starts after the count byte and all headers. j is already past i
		        // headers, so the offset is j + tableSize + (entries - i) * 10. For example, 3
		        // entries, a match at i = 1 (j = 11) and tableSize 20 give 11 + 20 + 20 = 51.
		        System.arraycopy(embeddedData, j+tableSize + (entries - i) * 10, data, 0, data.length);
		        return data;
	    	} else {
	    		DataInputStream dis = (DataInputStream)openEntry(entryId);
				byte[] data = new byte[dataSize];
				dis.readFully(data);
				dis.close();
				return data;
	    	}
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * Raw resource file changeable data record directory and file.
     */
    static byte[] directory;

    /**
     * Record store used instead of the resource file when it is open.
     */
    static RecordStore recordStore;

    /**
     * Returns a pseudochaotic random number between 0 and the given limit.
     */
    public static int nextRandom(int limit) {
        // The result takes bits 16..31 of the seed scaled into 0..limit-1. For example, 32768 with
        // limit 10 gives 5.
        randomSeed = randomSeed * 1091289595L + 2542161L;
        long result = ((randomSeed >> 16) & 0xFFFFL) * limit / 0x10000L;
        return (int)result;
      }

    /**
     * Reads a line; a byte 0 or 1 prefixes a character above 255.
     */
    public static String readLine(InputStreamReader is) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c = is.read();
        while (c != -1 && c != 13) {
            if (c != 10) {
                if (c == 0 || c == 1) {
                    // A prefix byte of 0 or 1 supplies the high bit of a 9-bit character. For
                    // example, 1 followed by 0x41 yields 0x141. Reading stops at CR or end of
                    // stream, and LF is dropped.
                    c = ((c&1)<<8) | is.read();
                }
                sb.append((char)c);
            }
            c = is.read();
        }
        return sb.toString();
    }

	// Code stored with and checked against the saved record.
	public String userCode = "AE";
	public String enteredCode;
	public String aboutText = "\n(c) 2002\nExample Games\n\nwww.examplegames.example\n\nVersion: 1.0";
	public int maxEntries = 5;

	public int entryCount;
	public long lastTime;
	public String[] entryKeys;
	public int[] entryPriorities;
	public int bestScore, score;
	public boolean limitReached = true;
	public Command checkCommand, okCommand, cancelCommand;
	private TextBox inputBox;
	private int inputResult;

	public void createInputBox() {
		enteredCode = "";
		inputBox = new TextBox(getString(18), enteredCode, 12,
				TextField.EMAILADDR);
		if (isTrial()) {
			checkCommand = new Command(getString(20), Command.OK, 0);
			inputBox.addCommand(checkCommand);
		}
		okCommand = new Command(getString(21), Command.OK, 0);
		cancelCommand = new Command(getString(22), Command.BACK, 0);
		inputBox.addCommand(okCommand);
		inputBox.addCommand(cancelCommand);
		inputBox.setCommandListener(this);
		resetEntries();
	}

	public void resetEntries() {
		entryKeys = new String[maxEntries];
		entryPriorities = new int[maxEntries];
		entryCount = 0;
		lastTime = System.currentTimeMillis();
	}

	public final boolean updateBestScore(int newScore) {
		if (newScore > bestScore) {
			bestScore = newScore;
			limitReached = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the input box and blocks until a command was chosen.
	 * @return false if the input was cancelled
	 */
	public boolean showAndWait(Alert alert) {
		inputResult = 0;
		inputBox.setString(enteredCode != null ? enteredCode : "");
		if (alert != null) {
			display.setCurrent(alert, inputBox);
		} else {
			display.setCurrent(inputBox);
		}
		try {
			// Polls every 250 ms until handleCommand sets inputResult: 1 is check, 2 is OK and 3
			// is cancel.
			while (inputResult == 0) {
				Thread.currentThread().sleep(250);
			}
		} catch (Exception ex) {
			return false;
		}
		// Check and OK count as accepted, and only cancel returns false.
		return inputResult < 3;
	}

	public void onOtherCommand(Command command, Displayable displayable) {
	}

	public void handleCommand(Command command, Displayable displayable) {
		if (command == checkCommand || command == okCommand) {
			enteredCode = filterAlnum(inputBox.getString());
			// Codes under 3 characters only show an alert. inputResult stays 0, so showAndWait
			// keeps waiting.
			if (enteredCode.length() < 3) {
				Alert alert = new Alert("Info",
						getString(23), null, null);
				display.setCurrent(alert);
			} else if (command == okCommand) {
				inputResult = 2;
			} else {
				inputResult = 1;
			}
		} else if (command == cancelCommand) {
            inputResult = 3;
		} else {
			onOtherCommand(command, displayable);
		}
	}

	private String filterAlnum(String string) {
		String result = "";
		char c;
		for (int i = 0; i < string.length(); i++) {
			c = string.charAt(i);
			// Besides ASCII letters and digits, the lowercase umlauts are kept. All other
			// characters are dropped.
			if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == 'ä' || c == 'ö' || c == 'ü') {
				result += c;
			}
		}
		return result;
	}

	public final boolean finishLevel(int timeToClear) {
		updateBestScore(timeToClear);
		// The input box is shown before the entry is added, so the key recorded is the code just
		// entered. Cancelling returns without saving.
		if (isReady() && !showAndWait(null)) return false;
		getStatusText();
		addEntry(timeToClear, enteredCode);
		boolean checkResult = true;
		// inputResult 1 means the check command was used, which exists only in the trial.
		if (isTrial() && inputResult == 1) {
			if (!checkRemaining())
				return false;
			checkResult = isAllowed(timeToClear);
			String message = getStatusText();
			if (message == null) {
				if (checkResult) {
					limitReached = true;
					decrementRemaining();
				} else {
					message = getString(24);
				}
			}
			if (message != null) {
				showMessage(message);
			}
		}
		saveToStore();
		return checkResult;
	}

	public boolean addEntry(int priority, String key) {
		int i = 0;
		// Entries stay sorted by descending priority, and a tie goes after the existing equal
		// entries. When the list is full, the last entry falls off, and a priority lower than all
		// of them is rejected.
		while (i < entryCount && priority <= entryPriorities[i])
			i++;
		if (i == maxEntries)
			return false;
		if (entryCount < maxEntries)
			entryCount++;
		for (int j = entryCount - 1; j > i; j--) {
			entryKeys[j] = entryKeys[j-1];
			entryPriorities[j] = entryPriorities[j-1];
		}
		entryPriorities[i] = priority;
		entryKeys[i] = key;
		return true;
	}

	public void endGame() {
		menuCommands[0] = newGameCommand;
		finishLevel(score = menu.getScore());
		showScreen(SCREEN_SCORES);
	}

	public static final int SCREEN_MAIN = 0,
		SCREEN_MENU = 1,
		SCREEN_PLAY = 2,
		SCREEN_ABOUT = 3,
		SCREEN_SCORES = 4,
		SCREEN_SETTINGS = 6;

	int currentScreen;
	Thread worker;
	boolean singleItem = false;

	/**
	 * Displays a screen.
	 */
	public void showScreen(int screen) {
		menu.stopGame();
		currentScreen = screen;
		switch (screen)
		{
			case SCREEN_MAIN:
				display.setCurrent(menu);
				menu.startSplashThread();
				break;
			case SCREEN_PLAY:
				menuCommands[0] = resumeCommand;
				display.setCurrent(menu);
				menu.startGame();
				break;
			case SCREEN_SETTINGS:
				menu.setCommands(gameCommands);
				display.setCurrent(menu);
				menu.startMenuThread();
				break;
			case SCREEN_MENU:
				menu.setCommands(menuCommands);
				display.setCurrent(menu);
				menu.startMenuThread();
				break;
			case SCREEN_SCORES:
				display.setCurrent(menu);
				menu.drawScores();
				break;
			case SCREEN_ABOUT:
				Display.getDisplay(this).setCurrent(aboutForm);
				break;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		} else if (command == newGameCommand || command == startCommand)
		{
			menu.resetGame();
			showScreen(SCREEN_PLAY);
		} else if (command == resumeCommand)
		{
			showScreen(SCREEN_PLAY);
		} else if (command == closeCommand || command == playCommand)
		{
			showScreen(SCREEN_MENU);
		} else if (command == scoresCommand)
		{
			showScreen(SCREEN_SCORES);
		} else if (command == aboutCommand)
		{
			showScreen(SCREEN_ABOUT);
		}
		// handleCommand runs for every command, including the navigation ones handled above, so
		// the input box commands are never swallowed.
		handleCommand(command, displayable);
	}

	public Command newGameCommand, resumeCommand, startCommand, scoresCommand, aboutCommand, closeCommand, retryCommand, continueCommand, playCommand;
	public Command[] menuCommands, gameCommands;
	Form aboutForm;
	boolean hasStartCommand = false;

	public BreakoutCanvas createMenu() {
		return new BreakoutCanvas(this);
	}

	public void startApp() {
		loadSettings();

		// startApp also runs when resuming. The early return keeps the existing canvas and
		// commands.
		if (menu != null)
			return;

		menu = createMenu();

		display = Display.getDisplay(this);

		String message = null;

		exitCommand = new Command(getString(9), Command.CANCEL , 10);

		if (message != null) {
			Form form = new Form(getString(14));
			form.append(message);
		    form.setCommandListener(this);
			form.addCommand(exitCommand);
			display.setCurrent(form);
			return;
		}

		newGameCommand = new Command(getString(31), Command.SCREEN , 0);
		startCommand = new Command(getString(13), Command.SCREEN, 0);
		resumeCommand = new Command(getString(0), Command.SCREEN, 0);
		scoresCommand = new Command(getString(1), Command.SCREEN, 0);
		aboutCommand = new Command(getString(2), Command.SCREEN, 0);
		closeCommand = new Command("OK", Command.OK, 0);
		playCommand = new Command(getString(12), Command.OK, 0);
		// The menu has 3 slots without the scores command and 4 with it, and the fill order below
		// must match.
		menuCommands = new Command[singleItem ? 3 : 4];
		int i = 0;
		menuCommands[i++] = hasStartCommand ? startCommand : newGameCommand;
		if (!singleItem)
			menuCommands[i++] = scoresCommand;
		menuCommands[i++] = aboutCommand;
		menuCommands[i++] = exitCommand;

		// About form
		aboutForm = new Form(getString(2));
		aboutForm.append(getString(200));
		aboutForm.append(getString(34));
		aboutForm.append(aboutText);
		String version = getAppProperty("MIDlet-Version");
		if (version != null)
			aboutForm.append(version);
	    aboutForm.setCommandListener(this);
		aboutForm.addCommand(closeCommand);

		showScreen(SCREEN_MAIN);
	}

	public String getStatusText() {
		return null;
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean param) {
		if (menu != null)
			menu.stopGame();
	}

	Image cachedImage;

	public Image createBackground(Canvas canvas) {
		if (cachedImage == null) {
			// Created once at the canvas size of the first call. Later calls return the same image
			// even if the size changes.
			cachedImage = Image.createImage(canvas.getWidth(), canvas.getHeight());
		}
		return cachedImage;
	}

	public Image loadImage(int canvasType, int entryId, int clipBlocks) {
		byte[] data = readEntry(entryId);
		return Image.createImage(data, 0, data.length);
	}

}
