/*
 * Comparator that sorts comments newest first by creat_at, parsed as "yyyy-MM-dd HH:mm". Equal
 * minutes compare as 0.
 */
package com.miritia.market.util;

import com.miritia.market.model.member.CommentInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class sortClass implements Comparator<CommentInfo> {
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public int compare(CommentInfo arg0, CommentInfo arg1) {

		boolean bool = false;
		try {
			Date data1 = sdf.parse(arg0.creat_at);
			Date data2 = sdf.parse(arg1.creat_at);
			bool = data1.getTime() < data2.getTime();
			if (data1.getTime() == data2.getTime()) {
				return 0;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An earlier arg0 gives 1 and sorts after arg1. A parse failure gives -1.
		return bool ? 1 : -1;
	}

}
