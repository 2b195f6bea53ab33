package com.lorvenor.surf.util;

import java.io.IOException;

import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;

/**
 * The first region of the table aggregates the rows of every region and writes the results; on
 * the other regions the call does nothing.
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
