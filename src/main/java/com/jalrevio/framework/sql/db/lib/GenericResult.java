package com.jalrevio.framework.sql.db.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of rows: the rows, the number of matching records, the current page, the number of
 * pages and the page size.
 */
public class GenericResult<T> {

	/**
	 * An empty result reports page 1 of 1 with no rows, so an empty search still names a valid
	 * page.
	 */
	private List<T> rows = new ArrayList<T>();
	private int totalrecords = 0;
	private int currpage = 1;
	private int totalpages = 1;
	/**
	 * Set apart from rows; QueryBuilder.result fills the same key with the page's row count.
	 */
	private int records = 0;

	public List<T> getRows() {
		return rows;
	}

	public void setRows(List<T> rows) {
		this.rows = rows;
	}

	public int getTotalrecords() {
		return totalrecords;
	}

	public void setTotalrecords(int totalrecords) {
		this.totalrecords = totalrecords;
	}

	public int getCurrpage() {
		return currpage;
	}

	public void setCurrpage(int currpage) {
		this.currpage = currpage;
	}

	public int getTotalpages() {
		return totalpages;
	}

	public void setTotalpages(int totalpages) {
		this.totalpages = totalpages;
	}

	public int getRecords() {
		return records;
	}

	public void setRecords(int records) {
		this.records = records;
	}
}
