/*
 * Holds one id with its pv total and uv count; compareTo looks only at uv, so equal uv compares
 * equal whatever the id or pv.
 */
package com.lorvenor.surf.util;

/**
 * pv 和 uv 统计结果，按 uv 升序排列
 */
public class AshitnewsVo implements Comparable<AshitnewsVo> {
	private String id;
	private Long pv;
	private Integer uv;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getPv() {
		return pv;
	}

	public void setPv(Long pv) {
		this.pv = pv;
	}

	public Integer getUv() {
		return uv;
	}

	public void setUv(Integer uv) {
		this.uv = uv;
	}

	public int compareTo(AshitnewsVo o) {
		return uv.compareTo(o.uv);
	}
}
