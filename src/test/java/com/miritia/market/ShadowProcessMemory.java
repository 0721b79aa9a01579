package com.miritia.market;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Host support for the speed-up and clean-up screens: the memory of running processes. Robolectric's
 * activity manager keeps the running processes (setProcesses) but answers getProcessMemoryInfo with null,
 * where Android gives one MemoryInfo per pid. This shadow keeps everything of Robolectric's and gives each
 * pid the private dirty memory the test sets for it ({@link #setPrivateDirtyKb}), as Android reports it.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
	private static final Map<Integer, Integer> privateDirtyKb = new HashMap<Integer, Integer>();

	/** The private dirty memory (kB) Android reports for the process pid. */
	public static void setPrivateDirtyKb(int pid, int kb) {
		privateDirtyKb.put(pid, kb);
	}

	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			Integer kb = privateDirtyKb.get(pids[i]);
			infos[i].dalvikPrivateDirty = kb == null ? 0 : kb;
		}
		return infos;
	}

	@Resetter
	public static void reset() {
		ShadowActivityManager.reset();
		privateDirtyKb.clear();
	}
}
