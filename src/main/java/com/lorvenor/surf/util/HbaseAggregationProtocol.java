package com.lorvenor.surf.util;

import java.io.IOException;

import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;

/**
 * Each region that receives the call aggregates its own rows and writes the results.
 */
public interface HbaseAggregationProtocol extends CoprocessorProtocol {
	/**
	 * 统计 pv，uv 并保存结果
	 * @param day
	 * @param hour
	 * @throws IOException
	 */
	void countAshitnewsUv(String day, String hour) throws IOException;
}
