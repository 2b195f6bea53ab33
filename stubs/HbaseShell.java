// Stand-in for the HBase shell, which is not in the Maven artifacts. Runs a file of shell lines
// through HBaseAdmin and HTable; it knows only two commands:
//   create 'table', 'family'
//   put 'table', 'row', 'family:qualifier', 'value'
// Run with the JDK's single-file launcher on the project's class path (see README.md).
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;

public class HbaseShell {
	public static void main(String[] args) throws Exception {
		// HBase 0.94 parses java.version and fails on "17.x".
		System.setProperty("java.version", "1.7.0");
		Configuration conf = HBaseConfiguration.create();
		HBaseAdmin admin = new HBaseAdmin(conf);
		for (String line : Files.readAllLines(Paths.get(args[0]))) {
			String command = line.trim().split("\\s+")[0];
			List<String> values = new ArrayList<String>();
			Matcher quoted = Pattern.compile("'([^']*)'").matcher(line);
			while (quoted.find()) {
				values.add(quoted.group(1));
			}
			if (command.equals("create")) {
				HTableDescriptor table = new HTableDescriptor(values.get(0));
				table.addFamily(new HColumnDescriptor(values.get(1)));
				admin.createTable(table);
			} else if (command.equals("put")) {
				HTable table = new HTable(conf, values.get(0));
				String[] column = values.get(2).split(":", 2);
				Put p = new Put(Bytes.toBytes(values.get(1)));
				p.add(Bytes.toBytes(column[0]), Bytes.toBytes(column[1]), Bytes.toBytes(values.get(3)));
				table.put(p);
				table.close();
			} else if (!command.isEmpty()) {
				throw new IllegalArgumentException("not supported: " + line);
			}
		}
		admin.close();
	}
}
