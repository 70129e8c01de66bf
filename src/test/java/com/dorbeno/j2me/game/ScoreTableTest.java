/*
 * Unit-tests ScoreTable without the emulator: ranking and inserting into one table, and writing
 * and reading all three tables.
 */
package com.dorbeno.j2me.game;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;

class ScoreTableTest {
	private static final String[] NAMES = { "ANNA", "BERT", "CORA", "DEAN", "EDNA" };
	private static final int[][] SCORES = { {560, 480, 400, 320, 240}, {224, 192, 160, 128, 96}, {5005, 2004, 1504, 1003, 753} };

	private static ScoreTable defaults() {
		ScoreTable table = new ScoreTable();
		table.reset(NAMES, SCORES);
		return table;
	}

	@Test
	void newScoreTakesItsRankAndDropsTheLowest() {
		ScoreTable table = defaults();
		// 450 falls below 560 and 480, so its rank is 2.
		assertEquals(2, table.findRank(0, 450));
		// 240 only ties the lowest score, and a tie gets no rank.
		assertEquals(-1, table.findRank(0, 240));
		table.insertScore(0, 450, "YOU");
		assertEquals(560, table.getScore(0, 0));
		assertEquals(450, table.getScore(0, 2));
		assertEquals("YOU", table.getName(0, 2));
		// 320 moves down from row 3 to row 4, and the old last entry, 240, drops out.
		assertEquals(320, table.getScore(0, 4));
		assertEquals(5, table.count(0));
	}

	@Test
	void tableSurvivesTheRecordRoundTrip() throws Exception {
		ScoreTable table = defaults();
		table.insertScore(2, 9000, "YOU");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		table.writeTo(new DataOutputStream(bytes));
		// The byte count is fixed by the record format, so any change to writeTo shows up here.
		assertEquals(165, bytes.size());

		// The data is read into fresh defaults, so 9000 can only come from the stream, while 96
		// shows that untouched entries survive the round trip.
		ScoreTable read = defaults();
		read.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(9000, read.getScore(2, 0));
		assertEquals("YOU", read.getName(2, 0));
		assertEquals(96, read.getScore(1, 4));
	}
}
