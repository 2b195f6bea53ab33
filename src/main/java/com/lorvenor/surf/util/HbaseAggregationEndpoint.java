/*
 * Aggregates page views and distinct mobile counts per news item from one HBase table and writes
 * per-day, per-hour and per-province results, plus a ranking of up to twenty rows, to the table
 * hbase_r_ashitnews_pro. countAshitnewsUv scans the rows of one day and passes each row to
 * process. process splits the row key and feeds processM and processPv, which fill two parallel
 * maps keyed by the same id and province. saveToNewshituv turns those maps into puts, after
 * delTopNews20 has cleared the ranking rows. The static query method reads the ranking back, then
 * the hour and province rows of each ranked item; test runs the endpoint on every region from a
 * client.
 */
package com.lorvenor.surf.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.coprocessor.BaseEndpointCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Hbase 协处理器，执行 pv uv 统计
 */
public class HbaseAggregationEndpoint extends BaseEndpointCoprocessor implements
		HbaseAggregationProtocol {

	/**
	 * Counts the rows of the whole table whose cf:dt equals day, up to the end of the hour. Row keys
	 * sort lexically, so the stop row hour+"60" (for example "0160" for hour "01") comes after the
	 * last minute of that hour. The results are written once for the whole table, so only the first
	 * region counts, and the calls on the other regions return at once.
	 */
	public void countAshitnewsUv(String day, String hour) throws IOException {
		RegionCoprocessorEnvironment env = (RegionCoprocessorEnvironment) getEnvironment();
		// The first region is the one whose start key is empty.
		if (env.getRegion().getStartKey().length > 0) {
			return;
		}
		// 原始结果
		// Map<id,Map<province,Set<mobile>>>
		
		Map newsPMobile = new HashMap();//手机
		Map newsPPv = new HashMap();//pv
		Scan scan = new Scan();
		scan.setStartRow(Bytes.toBytes("0000"));
		scan.setStopRow(Bytes.toBytes(hour + "60"));
		FilterList filterList = new FilterList();
		Filter filter = new SingleColumnValueFilter(Bytes.toBytes("cf"), Bytes
				.toBytes("dt"), CompareFilter.CompareOp.EQUAL, Bytes
				.toBytes(day));
		filterList.addFilter(filter);
		scan.setFilter(filterList);
		// A client table handle on this endpoint's own table, so the scan crosses every region
		// rather than only the local one.
		HTable source = new HTable(env.getConfiguration(), env.getRegion()
				.getTableDesc().getName());
		ResultScanner scanner = source.getScanner(scan);

		try {
			for (Result rs : scanner) {
				// Both maps are filled in place; they stay in memory until saveToNewshituv writes
				// them out and clears them.
				process(newsPMobile, newsPPv, rs.list(), hour);// 处理一条记录
			}

		} finally {
			scanner.close();
			source.close();
		}

		// 保存结果
		saveToNewshituv(newsPMobile, newsPPv, day, hour);
	}

	/**
	 * 保存结果
	 * 
	 * @param newsPMobile
	 * @param newsPPv
	 * @param day
	 * @param hour
	 * @throws IOException
	 */
	private void saveToNewshituv(Map newsPMobile, Map newsPPv, String day,
			String hour) throws IOException {
		List<AshitnewsVo> dayVos = new ArrayList<AshitnewsVo>();// 日记录
		List<AshitnewsVo> hourVos = new ArrayList<AshitnewsVo>();// hour记录
		for (Iterator iterator = newsPMobile.keySet().iterator(); iterator
				.hasNext();) {
			String id = (String) iterator.next();
			// processM and processPv always add the same id and province pair together, so pPv has
			// an entry for every province found in pMobile and the casts below find values.
			Map pMobile = (Map) newsPMobile.get(id);
			Map pPv = (Map) newsPPv.get(id);
			Long pv = new Long(0);
			Integer uv = new Integer(0);
			AshitnewsVo vo = new AshitnewsVo();
			vo.setId(id);
			for (Iterator it = pMobile.keySet().iterator(); it.hasNext();) {
				String province = (String) it.next();
				// Only day ids get per-province rows. For "day@@010101@@110000" and province "bj",
				// the row id is "dp@@010101@@110000@@bj", and it goes in hourVos so that it is
				// written with the hour rows.
				if (id.startsWith("day")) {
					AshitnewsVo provVo = new AshitnewsVo();

					provVo.setId("dp" + id.substring(id.indexOf("@@")) + "@@"
							+ province);
					provVo.setPv((Long) pPv.get(province));
					provVo.setUv(((Set) pMobile.get(province)).size());

					hourVos.add(provVo);
				}
				pv += (Long) pPv.get(province);
				// uv is the sum of the per-province set sizes, so a mobile seen under two
				// provinces is counted once in each.
				uv += ((Set) pMobile.get(province)).size();
			}

			vo.setPv(pv);
			vo.setUv(uv);

			if (id.startsWith("day")) {
				dayVos.add(vo);
			} else {
				hourVos.add(vo);
			}
		}

		// The order comes from AshitnewsVo's compareTo; the ranking loop below takes its rows from
		// the end of this list.
		Collections.sort(dayVos);

		HTable table = new HTable(getEnvironment().getConfiguration(),
				"hbase_r_ashitnews_pro");
		table.setWriteBufferSize(64 * 1024 * 1024);
		// With autoflush off, puts collect in the 64 MB client buffer until flushCommits or a full
		// buffer sends them.
		table.setAutoFlush(false);

		// 删除top20
		delTopNews20(table);

		// top20
		List<Put> lp = new ArrayList<Put>();
		int size = dayVos.size();
		// Walks back from the last element for at most 20 items: with 3 items, i runs 1..3 and
		// picks indices 2, 1, 0, writing day@@01 to day@@03.
		for (int i = 1; (i < 21) && ((size - i) > -1); i++) {
			AshitnewsVo vo = dayVos.get(size - i);
			Put p = new Put(Bytes.toBytes("day@@"
					+ StringUtils.leftPad(String.valueOf(i), 2, '0')));
			p.add(Bytes.toBytes("cf"), Bytes.toBytes("dt"), Bytes.toBytes(vo
					.getId().substring(vo.getId().indexOf("@@") + 2)));
			p.add(Bytes.toBytes("cf"), Bytes.toBytes("pv"), Bytes.toBytes(String
					.valueOf(vo.getPv())));
			p.add(Bytes.toBytes("cf"), Bytes.toBytes("uv"), Bytes.toBytes(String
					.valueOf(vo.getUv())));

			lp.add(p);
		}

		for (int i = 0; i < hourVos.size(); i++) {
			AshitnewsVo vo = hourVos.get(i);
			Put p = new Put(Bytes.toBytes(vo.getId()));
			p.add(Bytes.toBytes("cf"), Bytes.toBytes("dt"), Bytes.toBytes(day));
			p.add(Bytes.toBytes("cf"), Bytes.toBytes("pv"), Bytes.toBytes(String
					.valueOf(vo.getPv())));
			p.add(Bytes.toBytes("cf"), Bytes.toBytes("uv"), Bytes.toBytes(String
					.valueOf(vo.getUv())));
			lp.add(p);
			if (i % 1000 == 0) {
				table.put(lp);
				lp.clear();
			}
		}

		table.put(lp);
		table.flushCommits();
		table.close();
		newsPMobile.clear();
		newsPPv.clear();
		dayVos.clear();
		hourVos.clear();
		lp.clear();
	}

	private void delTopNews20(HTable table) throws IOException {
		// Deletes all twenty ranking keys, day@@01 to day@@20, so a day with fewer items leaves no
		// rows from an earlier run.
		List<Delete> deletes = new ArrayList<Delete>();
		for (int i = 1; i < 21; i++) {
			Delete delete = new Delete(Bytes.toBytes("day@@"
					+ StringUtils.leftPad(String.valueOf(i), 2, '0')));
			deletes.add(delete);
		}
		table.delete(deletes);
		table.flushCommits();
	}

	private void process(Map newsPMobile, Map newsPPv, List<KeyValue> curVals,
			String hour) {
		// A row with no cells is skipped; otherwise at least two cells are expected, since the
		// second is read below.
		if (curVals.size() < 1) {
			return;
		}
		//0000@@010101@@110000@@bj@@0
		KeyValue value = curVals.get(0);
		String oldId = Bytes.toString(value.getRow());

		// For "0130@@010101@@110000@@bj@@0", the parts are 0130, 010101, 110000, bj and 0; keys
		// with fewer than three parts, or a first part shorter than two characters, throw.
		String[] tmp = oldId.split("@@");
		String province = "unknow";
		if (tmp.length > 3) {
			province = tmp[3];
		}

		String mobile = "empty";
		if (tmp.length > 4) {
			mobile = tmp[4];
		}

		// The value of the second cell in qualifier order must be a decimal number; it is added to
		// the pv total.
		Long pv = Long.valueOf(Bytes.toString(curVals.get(1).getValue()));

		// day@@
		String id = "day@@" + tmp[1] + "@@" + tmp[2];
		processM(newsPMobile, id, province, mobile);
		processPv(newsPPv, id, province, pv);

		// 0000@@010101@@110000@@bj@@0
		id = tmp[1] + "@@" + tmp[2] + "@@" + tmp[0].substring(0, 2);
		processM(newsPMobile, id, province, mobile);
		processPv(newsPPv, id, province, pv);
	}

	private void processM(Map newsPMobile, String id, String province,
			String mobile) {
		if (newsPMobile.containsKey(id)) {// 找到
			Map<String, Set<String>> pMobile = (Map<String, Set<String>>) newsPMobile
					.get(id);
			if (pMobile.containsKey(province)) {
				pMobile.get(province).add(mobile);
			} else {
				Set<String> mobiles = new HashSet<String>();
				mobiles.add(mobile);
				pMobile.put(province, mobiles);
			}
		} else {
			Map<String, Set<String>> pMobile = new HashMap<String, Set<String>>();
			Set<String> mobiles = new HashSet<String>();
			mobiles.add(mobile);
			pMobile.put(province, mobiles);

			newsPMobile.put(id, pMobile);
		}
	}

	/**
	 * Adds pv to the running total for id and province, creating the inner map or entry on first
	 * sight.
	 */
	private void processPv(Map newsPPv, String id, String province, Long pv) {
		if (newsPPv.containsKey(id)) {
			Map<String, Long> pPv = (Map<String, Long>) newsPPv.get(id);
			if (pPv.containsKey(province)) {
				pPv.put(province, pPv.get(province) + pv);
			} else {
				pPv.put(province, pv);
			}
		} else {
			Map<String, Long> pPv = new HashMap<String, Long>();
			pPv.put(province, pv);
			newsPPv.put(id, pPv);
		}
	}

	public static void main(String... args) throws Throwable {
		// Prints the ranking of day 20121115 with hours 00 and 01, because query's hour loop
		// includes its upper bound.
		query("20121115", 1);
	}

	public static void query(String day, int hour) throws Throwable {
		long start = System.currentTimeMillis();
		List<String[]> dayNews = new ArrayList<String[]>();
		HTableInterface table = new HTable(HBaseConfiguration.create(),
				"hbase_r_ashitnews_pro");

		Scan scan = new Scan();
		scan.setStartRow(Bytes.toBytes("day@@01"));
		// The stop row is exclusive, so the scan covers exactly the keys day@@01 to day@@20.
		scan.setStopRow(Bytes.toBytes("day@@21"));
		ResultScanner rss = table.getScanner(scan);
		try {
			Result rs = rss.next();
			while (rs != null) {
				// Cells of a row come in qualifier order, dt, pv, uv, which is why indices 0, 1
				// and 2 hold the id, pv and uv.
				String[] values = new String[]{
						Bytes.toString(rs.list().get(0).getValue()),
						Bytes.toString(rs.list().get(1).getValue()),
						Bytes.toString(rs.list().get(2).getValue())};
				System.out.println(Arrays.toString(values));
				dayNews.add(values);
				rs = rss.next();
			}
		} finally {
			rss.close();
		}
		
		for(int i=0;i<=hour;i++){
			String strHour = StringUtils.leftPad(String.valueOf(i), 2, '0');
			System.out.println("***************************************  " + strHour);
			for(int j=0;j<dayNews.size();j++){
				String[] values = dayNews.get(j);
				// For values[0] "010101@@110000" and hour "01", the key is "010101@@110000@@01",
				// as written by saveToNewshituv.
				Get g = new Get((values[0] + "@@" + strHour).getBytes());
				Result result = table.get(g);
				// A news with no views in this hour has no hour row: its pv and uv are 0.
				String[] hourValues = result.isEmpty() ? new String[]{values[0], "0", "0"}
						: new String[]{values[0],
						Bytes.toString(result.list().get(1).getValue()),
						Bytes.toString(result.list().get(2).getValue())};
				
				System.out.println(Arrays.toString(hourValues));
			}
		}
		
		System.out.println("***************************************  ");
		
		
		for(int j=0;j<dayNews.size();j++){
			String[] values = dayNews.get(j);
			Scan dayProv = new Scan();
			dayProv.setStartRow(Bytes.toBytes("dp@@" + values[0] + "@@"));
			// Since 'A' sorts after '@', this range holds every key that starts with "dp@@" plus
			// the id plus "@@", which is each province row of that item.
			dayProv.setStopRow(Bytes.toBytes("dp@@" + values[0] + "@A"));
			FilterList filterList = new FilterList();
			Filter filter = new SingleColumnValueFilter(Bytes.toBytes("cf"),
					Bytes.toBytes("dt"), CompareFilter.CompareOp.EQUAL, Bytes
							.toBytes(day));
			filterList.addFilter(filter);
			dayProv.setFilter(filterList);
			ResultScanner rss2 = table.getScanner(dayProv);
			try{
				Result rs = rss2.next();
				while (rs != null) {
					String[] tmp = new String[]{
							Bytes.toString(rs.getRow()),
							Bytes.toString(rs.list().get(1).getValue()),
							Bytes.toString(rs.list().get(2).getValue())};
					
					System.out.println(Arrays.toString(tmp));
					
					rs = rss2.next();
				}
			}finally{
				rss2.close();
			}
		}
		
		table.close();

		System.out.println(System.currentTimeMillis() - start);
	}

	public static void test() throws Throwable {

		long start = System.currentTimeMillis();
		
		HTableInterface table = new HTable(HBaseConfiguration.create(),
				"hbase_m_ashitnews_pro");

		Map<byte[], Object> results = table
				.coprocessorExec(
						HbaseAggregationProtocol.class,
						null,
						null,
						new Batch.Call<HbaseAggregationProtocol,Object>() {

							public Object call(HbaseAggregationProtocol instance)
									throws IOException {
								instance.countAshitnewsUv("20121115","01");
								return null;
							}

						});

		System.out.println(results.size());

		System.out.println(Bytes.toString(results.keySet().iterator().next()));

		System.out.println(System.currentTimeMillis() - start);

		table.close();

	}

	public static void test3() throws Exception {
		// String.split drops trailing empty strings, so this yields three parts, and process would
		// fall back to "unknow" and "empty".
		String[] tmp = "0000@@990007@@127050@@@@".split("@@");
		System.out.println(tmp.length);

	}

	public static void test1() throws Exception {
		HTableInterface table = new HTable(HBaseConfiguration.create(),
				"hbase_r_ashitnews_pro");
		Get g = new Get("day@@01".getBytes());
		Result rs = table.get(g);
		for (KeyValue kv : rs.raw()) {
			System.out.println("--------------------" + new String(kv.getRow())
					+ "----------------------------");

			System.out.println("Column Family: " + new String(kv.getFamily()));
			System.out.println("Column       :" + new String(kv.getQualifier())
					+ "\t");
			System.out.println("value        : " + new String(kv.getValue()));
			System.out.println("byte length        : " + kv.getValue().length);
		}

		table.close();
	}

	public static void test2() throws Exception {
		HTableInterface table = new HTable(HBaseConfiguration.create(),
				"hbase_r_ashitnews_pro");
		Get g = new Get("day@@01".getBytes());
		Result rs = table.get(g);
		// Prints the first cell's full key in readable and raw form, then the row key alone.
		System.out.println(rs.raw()[0].getKeyString());
		System.out.println(new String(rs.raw()[0].getKey()));
		System.out.println(Bytes.toString(rs.getRow()));
		table.close();
	}

}
