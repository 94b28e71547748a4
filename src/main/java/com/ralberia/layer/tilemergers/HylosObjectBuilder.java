/*
 * Runs a Hadoop job that filters comma-separated rows against a whitelist taken from the
 * distributed cache and packs the kept rows into one serialized HylosLayer. The mapper joins
 * fields 1 to 3 with "->" into a key, keeps rows whose key is whitelisted, and emits field 0 with
 * that key plus field 4. The single reducer merges each group's values into a colon-delimited
 * string and adds it to a static layer, which cleanup writes as one byte record. run() registers
 * the cache file before building the Job, because the Job copies the configuration when it is
 * created.
 */
package com.ralberia.layer.tilemergers;

import com.ralberia.layer.HylosLayer;
import com.ralberia.layer.test.utils.SetFromFile;
import com.ralberia.layer.utils.PIQSplit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.HashSet;
import java.util.TreeSet;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * HylosObjectBuilder - Builds a single serialized HylosLayer from the input rows whose
 * audience key is on the whitelist.
 */
public class HylosObjectBuilder extends Configured implements Tool {

  public static class DeviceMapMapper extends Mapper<LongWritable, Text, Text, Text> {
    private static Text outputKey = new Text();
    private static Text outputValue = new Text();

    /**
     * Shared by every map call in the task and filled once in setup.
     */
    private static HashSet<String> audienceWhiteList;

    @Override
    protected final void setup(Context context) throws IOException, InterruptedException {
      Configuration conf = context.getConfiguration();

      //  first cached file is the audience whitelist.
      Path[] localFiles = DistributedCache.getLocalCacheFiles(conf);
      // run() always caches exactly one file, so index 0 is the whitelist.
      audienceWhiteList = new SetFromFile(new File(localFiles[0].toString())).getSet();
    }

    @Override
    public final void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
      String line = value.toString();

      String[] data = PIQSplit.commaSplit(line);
      // Index 4 is read below, so at least five fields are needed; shorter rows are dropped
      // without output.
      if (data.length > 4) {
        // Fields "a", " b", "c" become a->b->c after trimming and quote removal; this must equal a
        // whitelist line exactly.
        String tfa = data[1].trim().replace("\"", "") + "->" + data[2].trim().replace("\"", "") + "->" + data[3]
            .trim().replace("\"", "");

        if (audienceWhiteList.contains(tfa)) {
          outputKey.set(data[0]);
          // Field 0 is used as is, untrimmed and with quotes kept; the value looks like
          // "a->b->c^7".
          outputValue.set( tfa + "^" + data[4].trim().replace("\"", "") );
          context.write(outputKey, outputValue);
        }
      }
    }
  }

  public static class DeviceMapReducer extends Reducer<Text, Text, NullWritable, BytesWritable> {

    private static NullWritable nullKey = NullWritable.get();

    private static BytesWritable outputValue = new BytesWritable();

    /**
     * Static, so a single layer gathers tiles across all reduce calls of the task; with one
     * reducer it holds every output key.
     */
    private static HylosLayer layer = new HylosLayer();

    @Override
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
      // Sorted, de-duplicated values joined as ":v1:v2:...:"
      TreeSet<String> set = new TreeSet<String>() ;
      for (Text t: values) {
        set.add(t.toString());
      }
      // Values {"x^2","a^1","x^2"} are sorted and de-duplicated, then joined as ":a^1:x^2:".
      StringBuilder sb = new StringBuilder();
      sb.append(':');
      for(String sn: set) {
        sb.append(sn);
        sb.append(':');
      }
      layer.addTile(key.toString(), sb.toString());
    }

    /**
     * Runs once after the last reduce call, so the layer is complete before Java serialization
     * turns it into one record under a null key.
     */
    @Override
    protected void cleanup(Context context)  throws IOException, InterruptedException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutput out = null;
      try {
        out = new ObjectOutputStream(bos);
        out.writeObject(layer);

        // Get the bytes of the serialized object
        outputValue.set(bos.toByteArray(),0, bos.size());
        context.write(nullKey, outputValue);
      }
      finally {
        out.close();
        bos.close();
      }
    }
  }

  @Override
  public int run(String [] args) throws Exception {

    Configuration conf = getConf();

    if (args != null) {
      for(String arg : args) {
        System.out.println("arg: " + arg);
      }
    }
    else {
      System.out.println("args is null");
    }

    Options options = new Options();
    options.addOption("maxsplit",true,"Max Split Size");
    options.addOption("minsplit",true,"Min Split Size");

    CommandLineParser parser = new PosixParser();
    // Recognized options are removed; the remaining positional arguments are the input paths, the
    // output directory and an optional whitelist path.
    CommandLine cmd = parser.parse( options, args);
    args = cmd.getArgs();

    String argument = cmd.getOptionValue("local");
    if (argument != null) {
      conf.set("ralberia.profiles.local",argument);
    }
    argument = cmd.getOptionValue("maxsplit");
    if (argument != null) {
      // The split size bounds control how input files are divided among map tasks.
      conf.set("mapred.max.split.size",argument);
    }
    argument = cmd.getOptionValue("minsplit");
    if (argument != null) {
      conf.set("mapred.min.split.size",argument);
    }

    // The third positional argument selects the whitelist; without it a fixed default path is
    // cached.
    if (args.length >= 3) {
      DistributedCache.addCacheFile(new Path(args[2]).toUri(), conf);
    }
    else {
      DistributedCache.addCacheFile(new URI("/usr/jdoe/0.txt"), conf);
    }

    Job job = new Job(conf);
    job.setJarByClass(HylosObjectBuilder.class);
    job.setJobName("HylosBuilder");

    // A single reducer so that one layer object is written.
    job.setNumReduceTasks(1);

    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(ByteOutputFormat.class);

    // addInputPaths accepts a comma-separated list, so args[0] may name several inputs.
    TextInputFormat.addInputPaths(job, args[0]);
    TextOutputFormat.setOutputPath(job, new Path(args[1]));

    job.setMapperClass(DeviceMapMapper.class);
    job.setReducerClass(DeviceMapReducer.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setOutputKeyClass(NullWritable.class);
    job.setOutputValueClass(BytesWritable.class);

    // Blocks and prints progress until the job ends; returns 0 on success and 1 on failure.
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    // Only two arguments are required here, because the whitelist path is optional.
    if (args.length < 2) {
      System.out.println("Usage: DeviceMap <input dirs> <output dir>");

      System.exit(-1);
    }


    // ToolRunner applies generic Hadoop options to the configuration and passes the remaining
    // arguments to run.
    int result = ToolRunner.run(new HylosObjectBuilder(), args);

    System.exit(result);
  }

}
