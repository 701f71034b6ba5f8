// Stand-in for the cloud scan SDK. Instead of asking the cloud, it looks every installed package
// up in a virus list: the file that the system property agj.cloudscan.list names, else the small
// virus_list.txt bundled beside this class. One entry a line: package name, level, description,
// separated by commas. A list that cannot be read fails the scan like an unreachable cloud.
package com.anguanjia.sdks.cloudscan;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgjScanEngine {

	public static class ResultItem {
		public String pkgName;
		public int level;
		public String des;
	}

	public interface AgjScanListener {
		void onScanOver(int ret, ResultItem[] result);
	}

	private static final int RET_LIST_UNREADABLE = -1;

	private final Context context;

	private AgjScanEngine(Context context) {
		this.context = context;
	}

	// The uid and key are not checked: there is no cloud to present them to.
	public static AgjScanEngine getInstance(Context context, String uid, String key) {
		return new AgjScanEngine(context.getApplicationContext());
	}

	public void StartCheckApps(final AgjScanListener listener) {
		new Thread() {
			public void run() {
				Map<String, ResultItem> viruses;
				try {
					viruses = readList();
				} catch (IOException | RuntimeException e) {
					listener.onScanOver(RET_LIST_UNREADABLE, null);
					return;
				}
				List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
				ResultItem[] result = new ResultItem[packages.size()];
				for (int i = 0; i < result.length; i++) {
					ResultItem listed = viruses.get(packages.get(i).packageName);
					result[i] = new ResultItem();
					result[i].pkgName = packages.get(i).packageName;
					result[i].level = listed == null ? 0 : listed.level;
					result[i].des = listed == null ? "" : listed.des;
				}
				listener.onScanOver(0, result);
			}
		}.start();
	}

	private static Map<String, ResultItem> readList() throws IOException {
		String path = System.getProperty("agj.cloudscan.list");
		InputStream in = path != null ? new FileInputStream(path)
				: AgjScanEngine.class.getResourceAsStream("virus_list.txt");
		Map<String, ResultItem> viruses = new HashMap<String, ResultItem>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(",", 3);
				if (fields.length < 3) {
					continue;
				}
				ResultItem item = new ResultItem();
				item.pkgName = fields[0].trim();
				item.level = Integer.parseInt(fields[1].trim());
				item.des = fields[2].trim();
				viruses.put(item.pkgName, item);
			}
		}
		return viruses;
	}
}
