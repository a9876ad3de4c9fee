/*
 * Runs a command-line conversion: reads a trace file and a mapping file, then writes a copy of the
 * trace whose method section uses original names. main reads the -i, -m and -o options, and
 * doConvert falls back to the fixed res/ and out/ paths for any that are missing. Each trace line
 * goes through the FSM. The FSM writes converted lines to the output and untouched lines to a
 * ".tmp" file until it meets "*end". The byte length of that temp file is then used as the offset
 * in the input where the rest is copied raw onto the end of the output.
 */
package com.bravelor.debugtrace;

import com.bravelor.util.MappingStuct;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Main {

	private static final String TEST_IN_PATH = "res/UCMobile_10.9.2.712(160112192736)_BF-T18_4.4.2_123456789012345_20160112223640_987654321098765_dbtrace.trace";
	private static final String TEST_MAPPING_PATH = "res/UCMobile_V10.9.2.712_android_pf145_(zh-cn)_uctrialzr3_(Build160112192736)_mapping.txt";
	private static final String TEST_OUT_DIR = "out";

	public static void main(String[] args) throws IOException {
		System.out.println("==begin==");

		String inFilePath = null;
		String mappingFilePath = null;
		String outFilePath = null;
		try {
			for (int i=0; i<args.length; i++) {
				String arg = args[i];
				if (arg.startsWith("-")) {
					switch (arg) {
					case "-i":
						// An option given with no value runs past the end of args, and the catch
						// below shows help and exits.
						inFilePath = args[++i];
						break;
					case "-m":
						mappingFilePath = args[++i];
						break;
					case "-o":
						outFilePath = args[++i];
						break;
					case "--help":
					// Help does not stop the run: parsing carries on and the conversion still
					// starts.
					case "-h":
						showHelp();
						break;
					default:
						showHelp();
						System.exit(0);
						break;
					}
				} else {
					showHelp();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			showHelp();
			System.exit(0);
		}

		new Main().doConvert(inFilePath, mappingFilePath, outFilePath);

		System.out.println("==finish==");
	}

	private static void showHelp() {
		System.out.println("usage: java -jar YOUR.jar -i <inFilePath> -m <mappingPath> -o <outFilePath>");
	}

	public void doConvert(String inFilePath, String mappingFilePath,
			String outFilePath) throws IOException {
		File debugTraceFile = null;
		if (inFilePath == null) {
			debugTraceFile = new File(TEST_IN_PATH);
		} else {
			debugTraceFile = new File(inFilePath);
		}
		File mappingFile = null;
		if (mappingFilePath == null) {
			mappingFile = new File(TEST_MAPPING_PATH);
		} else {
			mappingFile = new File(mappingFilePath);
		}
		BufferedReader reader = new BufferedReader(new FileReader(debugTraceFile));
		File outFile = null;
		if (outFilePath == null) {
			File outDir = new File(TEST_OUT_DIR);
			outDir.mkdirs();
			outFile =new File(TEST_OUT_DIR + "/" + debugTraceFile.getName());
		} else {
			outFile = new File(outFilePath);
		}

		System.out.println("    debugTraceFile = " + debugTraceFile.getPath());
		System.out.println("    mappingFile = " + mappingFile.getPath());
		System.out.println("    outFile = " + outFile.getPath());

		MappingStuct mappingStuct = new MappingStuct();
		mappingStuct.parseMappingFile(mappingFile);
		Convertor convertor = new Convertor(mappingStuct);

		FSM fsm = new FSM(outFile, convertor);
		fsm.begin();
		boolean isEnd = false;
		String line = null;
		while (true) {
			line = reader.readLine();

			// The FSM also gets the null that marks end of input, and it ignores it.
			isEnd = fsm.onEvent(line);
			
			if (line == null) break;
			if (isEnd) {
				fsm.finish();
				break;
			}
		}
		reader.close();
		// A second finish after the one inside the loop does nothing, because both writers are
		// already null.
		fsm.finish();

		// The FSM wrote "*end" with no line break after it, so the offset points at that break and
		// the raw copy starts with it.
		long convertEndOffset = fsm.getConvertEndOffset();
		FileInputStream is = new FileInputStream(debugTraceFile);
		is.skip(convertEndOffset);
		// Appends to the file the FSM has just closed, after the converted part.
		FileOutputStream os = new FileOutputStream(outFile, true);
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = is.read(buf, 0, buf.length)) != -1) {
			os.write(buf, 0, len);
		}
		is.close();
		os.close();
	}

	private static class FSM {
		
		private static final int STATE_IDLE = 0;
		private static final int STATE_METHODS = 1;
		private static final int STATE_ENDS = 2;

		private File mOutFile;
		/**
		 * Holds every line the FSM saw, exactly as read and joined with "\n"; only its length is
		 * used.
		 */
		private File mOutTmepFile;
		private BufferedWriter mWriter;
		private BufferedWriter mSrcWriter;
		private Convertor mConvertor;
		/**
		 * Stays -1 until finish has closed the temp writer.
		 */
		private long mConvertEndOffset = -1;
		private int mState = STATE_IDLE;
		/**
		 * Puts a separator before every line except the first, so neither file ends with a
		 * newline.
		 */
		private boolean isWrote = false;

		public FSM(File outFile, Convertor convertor) {
			mOutFile = outFile;
			mConvertor = convertor;
			mOutTmepFile = new File(mOutFile.getPath() + ".tmp");
		}

		public void begin() throws IOException {
			if (mWriter == null) {
				mWriter = new BufferedWriter(new FileWriter(mOutFile));
				mSrcWriter = new BufferedWriter(new FileWriter(mOutTmepFile));
			}
		}

		public void finish() {
			if (mWriter != null) {
				try {
					mWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mWriter = null;
			}
			if (mSrcWriter != null) {
				try {
					mSrcWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mSrcWriter = null;
				// Read after close, so the buffered text has been flushed and the length is
				// complete.
				mConvertEndOffset = mOutTmepFile.length();
				mOutTmepFile.deleteOnExit();
			}
		}

		public long getConvertEndOffset() {
			return mConvertEndOffset;
		}

		/**
		 * @return <code>true</code> once the "*end" line has been reached.
		 */
		public boolean onEvent(String line) throws IOException {
			
			boolean isEnd = false;
			// The end of the input writes nothing in any state, so a trace that ends before
			// "*methods" or "*end" keeps what it has.
			if (line == null) {
				return isEnd;
			}
			String converdLine = line;
			switch (mState) {
			// Lines before "*methods", and that header too, are written unchanged.
			case STATE_IDLE:
				if (line.equals("*methods")) {
					mState = STATE_METHODS;
				}
				break;
			case STATE_METHODS:
				if (!line.equals("*end")) {
					// Every line between "*methods" and "*end" is rewritten, and each must have
					// five or six fields.
					converdLine = mConvertor.covert(line);
				} else {
					mState = STATE_ENDS;
					// "*end" itself is written unchanged; the caller stops feeding lines after
					// this true.
					isEnd = true;
				}
				
				break;
			case STATE_ENDS:
				break;
			default:
				break;
			}
			
			if (isWrote) {
				mWriter.write("\n");
				mSrcWriter.write("\n");
			}
			mWriter.write(converdLine);
			mSrcWriter.write(line);
			isWrote = true;
			return isEnd;
		}
	}
}
