/*
 * Starts a mini ZooKeeper and a single-server HBase, then fills a two-region input table with
 * hourly rows whose pv and uv can be worked out by hand. It checks what HbaseAggregationEndpoint's
 * static methods write to the results table and print. capture collects the System.out output of
 * the report and row-dump tests.
 */
package com.lorvenor.surf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the jobs on a real in-process HBase that loads the endpoint through src/main/resources/hbase-site.xml.
 * The tests run in name order: the report and the row dump read what the aggregation wrote.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HbaseAggregationEndpointTest {
	/**
	 * Every input and results cell sits in this family; input rows store dt and pv as strings.
	 */
	private static final byte[] CF = Bytes.toBytes("cf");
	private static final String DAY = "20121115";
	/**
	 * News 21, given extra rows below for other hours, another day and an empty province.
	 */
	private static final String TOP = "000021@@110000";
	private static final HBaseTestingUtility util = new HBaseTestingUtility();
	private static MiniZooKeeperCluster zk;
	private static HTable results;

	interface Job {
		void run() throws Throwable;
	}

	@BeforeClass
	public static void startCluster() throws Exception {
		zk = new MiniZooKeeperCluster();
		zk.setDefaultClientPort(2181);
		zk.startup(new File(util.getDataTestDir("zk").toString()));
		util.setZkCluster(zk);
		// Clears the HBase root directory so rows from an earlier run cannot reappear in this
		// cluster.
		util.getTestFileSystem().delete(util.getDefaultRootDirPath(), true);
		util.startMiniHBaseCluster(1, 1);
		results = util.createTable(Bytes.toBytes("hbase_r_ashitnews_pro"), CF);
		// The input table has two regions, split at hour 01.
		HTableDescriptor desc = new HTableDescriptor("hbase_m_ashitnews_pro");
		desc.addFamily(new HColumnDescriptor(CF));
		// Hour 00 rows land in the first region and hours 01 and later in the second, so the
		// expected totals span both regions.
		util.getHBaseAdmin().createTable(desc, new byte[][] {Bytes.toBytes("0100")});
		HTable input = new HTable(util.getConfiguration(), "hbase_m_ashitnews_pro");
		// News n has n distinct mobiles in hour 00 and mobile 1 again in hour 01, so its uv is n.
		// News 2 has no row in hour 01.
		for (int n = 1; n < 22; n++) {
			String news = String.format("%06d@@110000", n);
			for (int m = 1; m <= n; m++) {
				put(input, "0000@@" + news + "@@bj@@" + m, DAY, 1);
			}
			if (n != 2) {
				// Leaves news 2 at pv 2 and uv 2, making it rank 20 with a zero line for hour 01.
				put(input, "0100@@" + news + "@@bj@@1", DAY, 2);
			}
		}
		// Empty province and mobile fields; expected under province unknow with pv 5 and uv 1.
		put(input, "0001@@" + TOP + "@@@@", DAY, 5);
		put(input, "0002@@" + TOP + "@@bj@@x", "20121114", 100);
		put(input, "0150@@" + TOP + "@@bj@@y", DAY, 1000);
		put(input, "0200@@" + TOP + "@@bj@@z", DAY, 10000);
		input.close();
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		results.close();
		util.shutdownMiniCluster();
		zk.shutdown();
	}

	@Test
	public void aggregateWritesRanksHoursAndProvinces() throws Throwable {
		HbaseAggregationEndpoint.test();
		// Not counted: the row of another day and the row of hour 02.
		assertRow("day@@01", TOP, "1028", "23");
		assertRow("day@@20", "000002@@110000", "2", "2");
		// No rank 21: news 1, with uv 1 the lowest of the 21 news, is dropped.
		assertRow("day@@21");
		// Hour 00 gives pv 26 = 21 + 5 and uv 22; hour 01 gives pv 1002 = 2 + 1000 and uv 2
		// (mobiles 1 and y).
		assertRow(TOP + "@@00", DAY, "26", "22");
		assertRow(TOP + "@@01", DAY, "1002", "2");
		assertRow("dp@@" + TOP + "@@unknow", DAY, "5", "1");
		assertRow("dp@@" + TOP + "@@bj", DAY, "1023", "22");
	}

	@Test
	public void reportPrintsRanksHoursAndProvinces() throws Throwable {
		String[] lines = capture(new Job() {
			public void run() throws Throwable {
				HbaseAggregationEndpoint.main();
			}
		}).split("\n");
		// Index 0 to 19 are the day ranks, and each hour header is followed by its 20 ranks; the
		// province lines come later.
		assertEquals(85, lines.length);
		assertEquals("[" + TOP + ", 1028, 23]", lines[0]);
		assertEquals("[000002@@110000, 2, 2]", lines[19]);
		assertEquals("***************************************  00", lines[20]);
		assertEquals("[" + TOP + ", 26, 22]", lines[21]);
		assertEquals("***************************************  01", lines[41]);
		assertEquals("[000002@@110000, 0, 0]", lines[61]);
		assertEquals("[dp@@" + TOP + "@@unknow, 5, 1]", lines[64]);
	}

	@Test
	public void rowDumpPrintsCellsAndKeys() throws Throwable {
		String[] lines = capture(new Job() {
			public void run() throws Throwable {
				HbaseAggregationEndpoint.test1();
				HbaseAggregationEndpoint.test2();
				HbaseAggregationEndpoint.test3();
			}
		}).split("\n");
		assertEquals("--------------------day@@01----------------------------", lines[0]);
		assertEquals("value        : " + TOP, lines[3]);
		// 14 is the length in bytes of the 14-character TOP string.
		assertEquals("byte length        : 14", lines[4]);
		assertEquals("Column       :uv\t", lines[12]);
		// Serialized KeyValue key: a 2-byte row length of 7, the row, a 1-byte family length of 2,
		// the family cf, then the qualifier dt.
		assertTrue(lines[15].startsWith("\\x00\\x07day@@01\\x02cfdt"));
		assertEquals("day@@01", lines[lines.length - 2]);
		assertEquals("3", lines[lines.length - 1]);
	}

	private static void put(HTable table, String row, String dt, long pv) throws IOException {
		Put p = new Put(Bytes.toBytes(row));
		p.add(CF, Bytes.toBytes("dt"), Bytes.toBytes(dt));
		p.add(CF, Bytes.toBytes("pv"), Bytes.toBytes(String.valueOf(pv)));
		table.put(p);
	}

	/**
	 * Compares the row's values in stored cell order; with no values given, it asserts that the
	 * row is absent.
	 */
	private static void assertRow(String row, String... values) throws IOException {
		List<String> cells = new ArrayList<String>();
		for (KeyValue kv : results.get(new Get(Bytes.toBytes(row))).raw()) {
			cells.add(Bytes.toString(kv.getValue()));
		}
		assertEquals(row, Arrays.asList(values), cells);
	}

	/**
	 * Swaps System.out for a buffer and restores it in finally, even when the job throws.
	 */
	private static String capture(Job job) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return buffer.toString();
	}
}
