/*
 * Tests reading of both SRT forms, grouping by each join type, and writing followed by reading
 * back. items builds back-to-back items from lengths in seconds. groupSizes converts them and
 * returns how many source items went into each result.
 */
package pl.kl.tools.sj.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.kl.tools.sj.gui.configuration.LongParamItem;

/**
 * Reading, joining and writing of subtitles.
 */
public class SubtitleUtilsTest {

	@TempDir
	Path dir;

	private File write(String name, String content) throws IOException {
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static List<SubtitleItem> items(long... lengthsAndEos) {
		List<SubtitleItem> items = new ArrayList<>();
		long time = 0;
		for (long length : lengthsAndEos) {
			SubtitleItem item = new SubtitleItem();
			item.setStartTime(time);
			// Items start at 0 and follow without gaps: lengths 2, 2 and -1 give 0–2000, 2000–4000
			// and 4000–5000 ms.
			time += Math.abs(length) * 1000;
			item.setEndTime(time);
			// A negative length marks an item that ends a sentence.
			item.setText(length < 0 ? "abcd." : "abcde");
			items.add(item);
		}
		return items;
	}

	private static List<Integer> groupSizes(List<SubtitleItem> items, JoinType type, long value) {
		List<Integer> sizes = new ArrayList<>();
		for (SubtitleItem item : SubtitleUtils.convertSubtitle(items, new LongParamItem(value, type))) {
			// Source texts contain no spaces and every join type separates with a space, so the
			// word count equals the number of joined items.
			sizes.add(item.getText().split(" ").length);
			// Results must also be numbered from 1, in order.
			assertEquals(sizes.size(), item.getOrder());
		}
		return sizes;
	}

	@Test
	public void readsBothFormsAndRejectsMalformedSingleLine() throws IOException {
		List<SubtitleItem> multi = SubtitleUtils.readSubtitles(
				write("multi.srt", "7\n01:02:03,004 --> 01:02:04.500\n First \nRoom 101\n\n8\n00:00:05,000 --> 00:00:06,000\nNext\n"));
		assertEquals(2, multi.size());
		assertEquals(7, multi.get(0).getOrder());
		// 01:02:03,004 is 3723004 ms; the end stamp uses a dot before the milliseconds and is
		// still read.
		assertEquals(3723004, multi.get(0).getStartTime());
		assertEquals(3724500, multi.get(0).getEndTime());
		// Each text line is trimmed, and the lines are joined by a line break.
		assertEquals("First\nRoom 101", multi.get(0).getText());

		List<SubtitleItem> single = SubtitleUtils.readSubtitles(
				write("single.srt", "[00:00:01,000 --> 00:00:02,500] One \n[00:00:03,000 --> 00:00:04,000]Two\n"));
		assertEquals(2, single.size());
		// Single-line items carry no number, so they get orders from their position.
		assertEquals(2, single.get(1).getOrder());
		assertEquals(2500, single.get(0).getEndTime());
		assertEquals("One", single.get(0).getText());

		// A line without a time stamp in the single-line form makes the whole read fail.
		assertThrows(SrtException.class,
				() -> SubtitleUtils.readSubtitles(write("bad.srt", "[00:00:01,000 --> 00:00:02,000] One\nno time here\n")));
	}

	@Test
	public void groupsByEachJoinTypeRule() {
		// TIME: 2 + 2 s reach 3 s but the group waits for a sentence end.
		assertEquals(Arrays.asList(3, 1), groupSizes(items(2, 2, -1, 5), JoinType.TIME, 3));
		// CHARACTERS: 5 characters each; 10 are reached by the second item, which ends a sentence.
		assertEquals(Arrays.asList(2, 2), groupSizes(items(1, -1, 1, -1), JoinType.CHARACTERS, 10));
		// LINES: counted alone, sentence ends do not matter; the rest is kept as the last group.
		assertEquals(Arrays.asList(2, 2, 1), groupSizes(items(1, 1, 1, 1, 1), JoinType.LINES, 2));
	}

	@Test
	public void writtenSubtitlesReadBack() throws IOException {
		// The second item lasts 3600 s, from 1 s to 3601 s, so its end time needs the hour field.
		List<SubtitleItem> items = items(1, -3600);
		items.get(1).setText("two\nlines.");
		// The out folder does not exist yet, so writeSubtitles has to create it for the test to
		// pass.
		File file = dir.resolve("out/back.srt").toFile();
		SubtitleUtils.writeSubtitles(file, items);

		List<SubtitleItem> read = SubtitleUtils.readSubtitles(file);
		assertEquals(2, read.size());
		// Multi-line text survives the write and the read.
		assertEquals("two\nlines.", read.get(1).getText());
		assertEquals(1000, read.get(1).getStartTime());
		assertEquals(3601000, read.get(1).getEndTime());
	}
}
