/*
 * Supplies a Hadoop output format whose writer opens one file per task attempt and appends each
 * value's bytes to it until the framework closes it.
 */
package com.ralberia.layer.tilemergers;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Writes the raw bytes of each value, with no key and no separator, to the task's file
 * (e.g. part-r-00000) in the output dir.
 */
public class ByteOutputFormat extends FileOutputFormat<NullWritable, BytesWritable> {

  @Override
  public RecordWriter<NullWritable, BytesWritable> getRecordWriter(TaskAttemptContext context)
      throws IOException, InterruptedException {
    // The empty suffix keeps the default part-file name with no extension.
    Path file = getDefaultWorkFile(context, "");
    // Passing false makes create fail if the work file already exists instead of overwriting it.
    final FSDataOutputStream out = file.getFileSystem(context.getConfiguration()).create(file, false);
    return new RecordWriter<NullWritable, BytesWritable>() {
      @Override
      public void write(NullWritable key, BytesWritable value) throws IOException {
        // The key is ignored, and only the first getLength bytes are written because the backing
        // array can be longer than the data.
        out.write(value.getBytes(), 0, value.getLength());
      }

      @Override
      public void close(TaskAttemptContext context) throws IOException {
        out.close();
      }
    };
  }
}
