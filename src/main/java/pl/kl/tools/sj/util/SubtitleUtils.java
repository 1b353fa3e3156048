package pl.kl.tools.sj.util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.kl.tools.sj.gui.SubtitleJoinerFrame;
import pl.kl.tools.sj.gui.configuration.ParamItem;

/**
 * Subtitle utils for transforming String to list and vice versa
 */
public class SubtitleUtils {

	private static final Logger LOG = Logger.getLogger(SubtitleUtils.class.getName());

	public static final String UTF_8 = "UTF-8";

	/**
	 * These shared formatters keep parse state, so timestamp parsing must not run on several
	 * threads at once.
	 */
	private static final SimpleDateFormat TIMESTAMP = new SimpleDateFormat("HH:mm:ss,SSS");
	private static final SimpleDateFormat ALTERNATIVE_TIMESTAMP = new SimpleDateFormat("HH:mm:ss.SSS");
	public static final String TIME_ARROW = " \\-\\-\\> ";

	/**
	 * A prefix without letters or digits is allowed, e.g. "#12" gives order 12 in group 2, while a
	 * text line such as "Room 101" is not a number line. A text line that is just a number, like
	 * "1984", also starts a new block.
	 */
	public static final Pattern NUMBER_LINE = Pattern.compile("([^\\p{L}\\d]*)(\\d+)");
	private static final String TIME_FORMAT = "\\d\\d:\\d\\d:\\d\\d[,\\.]\\d\\d\\d";
	/**
	 * Pattern for finding time stamps in text
	 */
	public static final Pattern TIME_LINE = Pattern.compile("(" + TIME_FORMAT + ")" + TIME_ARROW + "(" + TIME_FORMAT + ")");
	// Pattern for a single-line subtitle: [start --> end] text
	public static final Pattern SINGLE_LINE = Pattern.compile("\\[(" + TIME_LINE.pattern() + ")\\](.*)");

	public static List<String> readTextFile(InputStream stream, String encoding) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, encoding));
		List<String> result = new ArrayList<>();
		try {
			String line = null;
			while ((line = reader.readLine()) != null) {
				result.add(line);
			}
		} finally {
			reader.close();
		}
		return result;
	}

	public static void writeTextFile(File file, String content) throws IOException {
		LOG.info(String.format("Writing file %s...", file.getAbsolutePath()));
		if (!file.getAbsoluteFile().getParentFile().exists()) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		// Output is always UTF-8 and replaces any existing content.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF_8));
		try {
			writer.write(content);
			LOG.info(String.format("Writing file %s is done.", file.getAbsolutePath()));
		} finally {
			writer.flush();
			writer.close();
		}
	}

	public static String extension(String srtPath, String defaultExtension) {
		int lastDot = srtPath.lastIndexOf('.');
		// The result includes the dot. Any dot in the path counts, e.g. "dir.v1/file" gives
		// ".v1/file".
		return (lastDot > -1) ? srtPath.substring(lastDot) : defaultExtension;
	}

	public static String fillExtension(String srtPath, String srtExtension) {
		// The comparison ignores case, so "a.SRT" with ".srt" stays unchanged.
		if (!srtPath.toLowerCase().endsWith(srtExtension.toLowerCase())) {
			srtPath = srtPath + srtExtension;
		}
		return srtPath;
	}

	private static SubtitleItem convertFromLine(String line) throws SrtException {
		Matcher matcher = SINGLE_LINE.matcher(line);
		if (matcher.find()) {
			SubtitleItem item = new SubtitleItem();
			item.setStartTime(timestampToMillis(matcher.group(2)));
			item.setEndTime(timestampToMillis(matcher.group(3)));
			item.setText(matcher.group(4).trim());
			return item;
		}
		throw new SrtException("Line has invalid format, should be:\n[00:00:00,000 --> 00:00:00,000] subtitle");
	}

	public static List<SubtitleItem> textToSubtitles(String[] lines, boolean multiline) throws SrtException {
		return textToSubtitles(Arrays.asList(lines), multiline);
	}

	public static List<SubtitleItem> textToSubtitles(List<String> lines, boolean multiline) throws SrtException {
		List<SubtitleItem> subtitles = new ArrayList<SubtitleItem>();
		SubtitleItem item = null;
		int order = 1;
		for (String line : lines) {
			if (!multiline) {
				// In single-line mode every line, blank ones included, must contain a bracketed
				// range, or SrtException is thrown.
				item = convertFromLine(line);
				item.setOrder(order++);
				subtitles.add(item);
				item = null;
				continue;
			}
			// A number line closes the previous block and starts a new one with the order taken
			// from the file.
			if (NUMBER_LINE.matcher(line).matches()) {
				Matcher matcher = NUMBER_LINE.matcher(line);
				if (matcher.find()) {
					if (item != null) {
						item.trim();
						subtitles.add(item);
					}
					item = new SubtitleItem();
					order = Integer.parseInt(matcher.group(2));
					item.setOrder(order);
				} else {
					throw new SrtException("Incorrect order number format");
				}
			} else if (TIME_LINE.matcher(line.trim()).matches()) {
				Matcher matcher = TIME_LINE.matcher(line);
				if (matcher.find() && (item != null)) {
					item.setStartTime(timestampToMillis(matcher.group(1)));
					item.setEndTime(timestampToMillis(matcher.group(2)));
				}
			} else {
				// Text before the first number line is dropped. Blank lines add empty lines, and
				// trim removes those at the block ends.
				if (item != null) {
					item.addText(line.trim());
				}
			}
		}
		if (item != null) {
			item.trim();
			subtitles.add(item);
		}

		return subtitles;
	}

	/**
	 * Read SRT file into a List of <code>SubtitleItems</code>, if Subtitle line is per line, try to parse multi-line text<br>
	 * <br>
	 * If less then 40% of lines are starting with '[' sign, it is assumed that SRT is multiline
	 * 
	 * @param srtFile
	 *            the SRT file to be read in
	 * @return a List of SRT items (parsed subtitles)
	 * @throws IOException
	 *             error during reading the file
	 */
	public static List<SubtitleItem> readSubtitles(File srtFile) throws IOException {
		LOG.info(String.format("Reading subtitles from file %s...", srtFile.getAbsolutePath()));
		List<String> lines = readTextFile(new FileInputStream(srtFile), UTF_8);
		int bracketCounter = 0;
		for (String line : lines) {
			if (line.startsWith("[")) {
				bracketCounter++;
			}
		}

		// The file is multiline when fewer than 40% of lines start with '['. For example, 39 of
		// 100 lines gives multiline. An empty file gives single-line mode and an empty list.
		boolean multiline = bracketCounter < (lines.size() * 0.4);
		LOG.info(String.format("File %s contains %d lines, multiline detected: %s.", srtFile.getAbsolutePath(), lines.size(), multiline));
		List<SubtitleItem> subtitles = SubtitleUtils.textToSubtitles(lines, multiline);
		LOG.info(String.format("Successfully read %d subtitles from file %s.", subtitles.size(), srtFile.getAbsolutePath()));
		return subtitles;
	}

	/**
	 * Creates a return separated list of subtitles, from List of <code>SubtitleItem</code>
	 * 
	 * @param subtitles
	 *            the subtitles' list
	 * @return a string containing subtitle text, separated into paragraphs
	 */
	public static String subtitlesToParagraphs(List<SubtitleItem> subtitles) {
		StringBuilder sb = new StringBuilder();
		if (subtitles != null) {
			for (SubtitleItem item : subtitles) {
				sb.append(item.getText());
				sb.append("\n");
			}
		}
		return sb.toString();
	}

	public static String subtitlesToString(List<SubtitleItem> subtitles) {
		StringBuilder sb = new StringBuilder();
		for (SubtitleItem item : subtitles) {
			sb.append(item.getOrder()).append("\n");
			sb.append(subtitleTimeToString(item));
			sb.append("\n").append(item.getText()).append("\n\n");
		}
		return sb.toString();
	}

	public static String subtitleTimeToString(SubtitleItem item) {
		return String.format("%s --> %s", millisToTimestamp(item.getStartTime()), millisToTimestamp(item.getEndTime()));
	}

	public static void writeSubtitles(File resultFile, List<SubtitleItem> subtitles) throws IOException {
		writeTextFile(resultFile, subtitlesToString(subtitles));
	}

	private static long timestampToMillis(String timestamp) throws SrtException {
		Calendar cal = Calendar.getInstance();

		try {
			Date parsed;
			try {
				parsed = TIMESTAMP.parse(timestamp);
			} catch (ParseException e) {
				parsed = ALTERNATIVE_TIMESTAMP.parse(timestamp);
			}
			cal.setTime(parsed);
			// Only the time-of-day fields are summed, e.g. "01:02:03,004" gives 3,600,000 +
			// 120,000 + 3,000 + 4 = 3,723,004 ms.
			return cal.get(Calendar.MILLISECOND) + cal.get(Calendar.SECOND) * 1000 + cal.get(Calendar.MINUTE) * 60 * 1000
					+ cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
		} catch (ParseException e) {
			throw new SrtException("Incorrect time format", e);
		}
	}

	/**
	 * Formats milliseconds as an SRT timestamp: <code>00:00:00,000</code>
	 */
	private static String millisToTimestamp(long timestamp) {
		// Hours do not wrap at 24, e.g. 3,723,004 ms formats as "01:02:03,004".
		long hours = timestamp / (60 * 60 * 1000);
		long minutes = (timestamp / (60 * 1000)) % 60;
		long seconds = (timestamp / 1000) % 60;
		long millis = timestamp % 1000;
		return String.format("%02d:%02d:%02d,%03d", hours, minutes, seconds, millis);
	}

	/**
	 * Convert subtitles into bigger blocks, depending on conversion type (time, character or whole lines)
	 * 
	 * @param subtitles
	 *            input subtitles that will be converted
	 * @param paramItem
	 *            the parameters for conversion, contains value and join type
	 * @return conversion result as List of <code>SubtitleItem</code>s
	 */
	public static List<SubtitleItem> convertSubtitle(List<SubtitleItem> subtitles, ParamItem<Long> paramItem) {
		LOG.info(String.format("Converting %d subtitles, %s = %d", subtitles.size(), paramItem.getJoinType(), paramItem.getValue()));
		long currentLength = 0;
		SubtitleItem currentItem = null;
		List<SubtitleItem> result = new ArrayList<>();
		for (SubtitleItem item : subtitles) {
			// The input items are modified. Each gets the join type, and the first item of a group
			// absorbs the following ones through add.
			item.setJoinType(paramItem.getJoinType());
			// In TIME and CHARACTERS a group closes only on an item ending with ".". LINES closes
			// on count alone.
			boolean canJoin = item.isEOS();
			switch (paramItem.getJoinType()) {
			case TIME:
				currentLength += item.getLengthInSec();
				break;
			case CHARACTERS:
				currentLength += item.getText().length();
				break;
			case LINES:
				currentLength++;
				canJoin = true;
				break;
			default:
				break;
			}
			if (currentItem == null) {
				currentItem = item;
			} else {
				currentItem.add(item);
			}

			// A group is emitted once its accumulated length reaches the value and the item allows
			// it. For example, LINES 5 merges every 5 items.
			if ((currentLength >= paramItem.getValue()) && canJoin) {
				result.add(currentItem);
				currentLength = 0;
				currentItem = null;
			}
		}

		// A trailing group is kept even when it stays below the value.
		if (currentItem != null) {
			result.add(currentItem);
		}
		// Merged items are renumbered consecutively from 1.
		int order = 1;
		for (SubtitleItem item : result) {
			item.setOrder(order);
			order++;
		}
		LOG.info(String.format("Subtitles after conversion: %d", result.size()));
		return result;
	}

	/**
	 * Create default Subtitle Monospace font
	 * 
	 * @return created Font
	 */
	public static Font createMonoFont() {
		// The font resource is looked up relative to SubtitleJoinerFrame's package. A read or
		// format failure falls back to a named 16-point font.
		InputStream is = SubtitleJoinerFrame.class.getResourceAsStream("res/iosevka-regular.ttf");
		try {
			try {
				return Font.createFont(Font.TRUETYPE_FONT, is).deriveFont(16f);
			} catch (FontFormatException e) {
				e.printStackTrace();
				return new Font("iosevka", Font.PLAIN, 16);
			} catch (IOException e) {
				e.printStackTrace();
				return new Font("iosevka", Font.PLAIN, 16);
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Converts number from String, throws an exception if number is &lt; 0
	 * 
	 * @param number
	 *            String containing number
	 * @return unsigned long value
	 * @throws NumberFormatException
	 *             the error during conversion
	 */
	public static long convertNumber(String number) throws NumberFormatException {
		long value = Long.parseLong(number);
		// Zero is accepted, and only negative values are rejected. Non-numeric input throws from
		// parseLong.
		if (value < 0) {
			throw new NumberFormatException(String.format("Value %d must be positive!", value));
		}
		return value;

	}
}
