package pl.kl.tools.sj;

import com.formdev.flatlaf.FlatDarculaLaf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import pl.kl.tools.sj.gui.SubtitleJoinerFrame;
import pl.kl.tools.sj.gui.configuration.LongParamItem;
import pl.kl.tools.sj.gui.configuration.ParamItem;
import pl.kl.tools.sj.util.JoinType;
import pl.kl.tools.sj.util.SubtitleItem;
import pl.kl.tools.sj.util.SubtitleUtils;

/**
 * Subtitle Joiner.<br>
 * Program tries to map longer sentences of movie and put them into a single line.<br>
 * Additionally, there is a possibility to group shorter lines (if lines are defined by time, not text)
 */
public class SubtitleJoiner {

	/**
	 * Main program, could run CLI or GUI
	 * 
	 * @param args
	 *            file to process
	 * @throws UnsupportedLookAndFeelException
	 *             Look and Feel error
	 * @throws IOException
	 *             error during opening file
	 */
	public static void main(String[] args) throws UnsupportedLookAndFeelException, IOException {
		// Only the command line, run with two or more arguments, removes the console log handlers.
		initializeLogging(args.length > 1);

		Logger log = Logger.getLogger(SubtitleJoiner.class.getName());
		// The command line runs only with two or more arguments. A single argument is treated as a
		// file to open in the GUI.
		if (args.length > 1) {
			try {
				cliProcessing(args, log);
			} catch (IOException e) {
				log.log(Level.SEVERE, "Conversion exception", e);
			}
		} else {
			log.info("Initializing GUI...");
			// The look and feel is set before the frame is built on the event thread, so every
			// component picks it up.
			UIManager.setLookAndFeel(new FlatDarculaLaf());
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					SubtitleJoinerFrame frame = new SubtitleJoinerFrame();
					if (args.length > 0) {
						File file = new File(args[0]).getAbsoluteFile();
						// Only an existing file ending in ".srt" (any case) is preloaded.
						// Otherwise the frame opens empty.
						if (file.exists() && file.getName().toLowerCase().endsWith(".srt")) {
							frame.openSrtFile(file, true);
						}
					}
					frame.setVisible(true);
				}
			});
		}

	}

	/**
	 * Logging into Logger and System.out
	 * 
	 * @param log
	 *            the Logger
	 * @param message
	 *            the message
	 */
	private static void cliLog(Logger log, String message) {
		log.info(message);
		System.out.println(message);
	}

	/**
	 * Command line processing
	 * 
	 * @param args
	 *            program arguments
	 * @param log
	 *            the logger
	 * @throws IOException
	 *             IO problem
	 */
	private static void cliProcessing(String[] args, Logger log) throws IOException {
		System.out.println("");
		System.out.println(String.format("%s %s%s", SubtitleJoinerFrame.TITLE, SubtitleJoinerFrame.VERSION, ""));
		File file = new File(args[0]);
		if (file.exists()) {
			List<SubtitleItem> subtitles = SubtitleUtils.readSubtitles(file);
			ParamItem<Long> params = buildParams(args, log);
			// The result goes next to the input with a suffix added, e.g. "a.srt" becomes
			// "a.srt.result.srt". An existing file of that name is overwritten.
			file = new File(args[0] + ".result.srt");
			cliLog(log, String.format("File to process: %s, result file: %s, parameters: %s", args[0], file.getAbsolutePath(), params));
			List<SubtitleItem> result = SubtitleUtils.convertSubtitle(subtitles, params);
			SubtitleUtils.writeSubtitles(file, result);
			cliLog(log, String.format("File %s is ready.", file.getAbsolutePath()));
		} else {
			// This is reached only with at least two arguments. A first argument containing
			// "-help" prints the usage without the missing-file line.
			if (!args[0].contains("-help")) {
				cliLog(log, String.format("File %s does not exist, nothing happened.", file.getAbsolutePath()));
			}
			final String cliCommand = "java -jar SubtitleJoiner.jar ";
			System.out.println("If you want to use CommandLine mode, here is a valid syntax:");
			System.out.println(cliCommand + "full_path_to_srt_file <JOIN_TYPE> <VALUE>");
			System.out.println("where JOIN_TYPE and VALUE are optional.\n");
			System.out.println("JOIN_TYPE could be one of:");
			for (JoinType type : JoinType.values()) {
				System.out.println("\t" + type);
			}
			System.out.println("and VALUE is a value belonging to JOIN_TYPE.\n");
			System.out.println("Examples of usage:");
			System.out.println(cliCommand + "d:\\video\\subtitles\\subtitle.srt LINES 5");
			System.out.println("\tabove example joins each 5 lines together");
			System.out.println(cliCommand + "d:\\video\\subtitles\\subtitle.srt TIME 120");
			System.out.println("\tabove example connects lines whose total duration exceeds 120 seconds");
			System.out.println(cliCommand + "d:\\video\\subtitles\\subtitle.srt CHARACTERS 200");
			System.out.println("\tabove example connects lines whose total number of characters exceeds 200");
		}
	}

	/**
	 * Build parameters for CLI mode
	 * 
	 * @param args
	 *            the console args
	 * @param log
	 *            the Logger
	 * @return ParamItem containing number and join type
	 */
	private static ParamItem<Long> buildParams(String[] args, Logger log) {
		// The default is TIME with 120 seconds (2 * 60).
		long length = 2 * 60;
		JoinType type = JoinType.TIME;
		// Type and value are read only when both are given. An unknown type keeps TIME but the
		// value still applies, and zero keeps the default length.
		if (args.length > 2) {
			try {
				type = JoinType.valueOf(args[1]);
			} catch (IllegalArgumentException ex) {
				cliLog(log, String.format("There is no %s value, %s will be used instead.", args[1], type));
			}
			long value = SubtitleUtils.convertNumber(args[2]);
			if (value > 0) {
				length = value;
			}
		}
		return new LongParamItem(length, type);
	}

	/**
	 * Initializes the logging system according to the logging.properties file
	 * 
	 * @param cliMode
	 *            is program run in CLI mode (it disables ConsoleHandler)
	 * @throws SecurityException
	 *             the Logger Security exception
	 * @throws IOException
	 *             the IO exception during reading logging.properties file
	 */
	private static void initializeLogging(boolean cliMode) throws SecurityException, IOException {
		// make sure logs directory exists
		File logDir = new File("logs");
		if (!logDir.exists()) {
			logDir.mkdirs();
		}

		// The configuration is read from logging.properties in this class's package before any
		// logger is used by the program.
		try (InputStream configuration = SubtitleJoiner.class.getResourceAsStream("logging.properties")) {
			LogManager.getLogManager().readConfiguration(configuration);
		}
		if (cliMode) {
			// in CLI mode System.out is used for logging. No need for Logger to display on console.
			Enumeration<String> loggerNames = LogManager.getLogManager().getLoggerNames();
			// Every ConsoleHandler is removed so CLI messages reach the console once, through
			// cliLog's System.out.
			while (loggerNames.hasMoreElements()) {
				String name = loggerNames.nextElement();
				Logger logger = Logger.getLogger(name);
				for (Handler handler : logger.getHandlers()) {
					if (handler instanceof ConsoleHandler) {
						logger.removeHandler(handler);
					}
				}

			}
		}
	}

}
