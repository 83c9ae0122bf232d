/*
 * Runs SplittedInputStream by hand and shows the records it produces. The string overload wraps
 * ISO-8859-1 bytes in an in-memory stream and passes them to the charset overload, which prints
 * each record as decoded text. The file overload instead writes each record to its own numbered
 * file next to the input. Every overload encodes the three marks to bytes, builds the stream with
 * them in the order end, delimiter, start, and copies out records while openNextRecord returns
 * true. main calls each case in turn and prints the stack trace of any exception.
 */
package emds.epi.impl.adapter.stream;

import emds.util.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamSplitterTest {
    
    private static void test(int bufLen, 
            String charsetName, InputStream dataStream,
            String strMsgEnd, String strDelimiter, String strMsgStart) 
            throws IOException {
        
        // The marks are encoded with the same charset as the data, so their bytes can match the
        // data bytes.
        byte[] msgStart = strMsgStart.getBytes(charsetName);
        byte[] msgEnd = strMsgEnd.getBytes(charsetName);
        byte[] delimiter = strDelimiter.getBytes(charsetName);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        SplittedInputStream input = new SplittedInputStream(dataStream,
                bufLen, msgEnd, delimiter, msgStart);
        
        while (input.openNextRecord()) {
            // The buffer is reused, so it is cleared before each record; otherwise each printed
            // record would also hold all earlier ones.
            out.reset();
            StreamHelper.copyToStream(input, out);
            String content = new String(out.toByteArray(), charsetName);
            
            System.out.println(content);
        }
    }
    
    private static void test(int bufLen,
            File infile, String strMsgEnd, String strDelimiter, String strMsgStart)  
            throws IOException {
         
        File directory = infile.getParentFile();
        InputStream dataStream = new FileInputStream(infile);
            
        byte[] msgStart = strMsgStart.getBytes("ISO-8859-1");
        byte[] msgEnd = strMsgEnd.getBytes("ISO-8859-1");
        byte[] delimiter = strDelimiter.getBytes("ISO-8859-1");
        
        SplittedInputStream input = new SplittedInputStream(dataStream,
                bufLen, msgEnd, delimiter, msgStart);
            
        int index = 1;
            
        while (input.openNextRecord()) {
            // The post-increment names the first record out_1.txt, the second out_2.txt, and so
            // on, in the input file's directory; FileOutputStream overwrites existing files of
            // those names.
            String outname = "out_" + index++ + ".txt";
            File outfile = new File(directory, outname);
            FileOutputStream out = new FileOutputStream(outfile);

            StreamHelper.copyToStream(input, out);
            out.close();
        }
        // Closed only after the loop, since the splitter reads from this stream across all
        // records.
        dataStream.close();
    }

    private static void test(int bufLen, String strData,
            String strMsgEnd, String strDelimiter, String strMsgStart) 
            throws IOException {
        
        String charsetName = "ISO-8859-1";
        InputStream dataStream = new ByteArrayInputStream(strData.getBytes("ISO-8859-1"));
        test(bufLen, charsetName, dataStream, strMsgEnd, strDelimiter, strMsgStart);
    }
    
    public static void main(String[] args) {
        try {
            
            // A 5-byte buffer is shorter than every sample string below.
            int bufLen = 5;
            
            //           01234567890123456789012345
            //           ---------------------------
            
            test(bufLen,  "MSHabMSHMSHnextMSHok", 
                    "", "", "MSH");
            // After the data, the arguments are end mark, delimiter and start mark; here "!" ends
            // records, "MSH" starts them, and there is no delimiter.
            test(bufLen,  "MSHa!b!MSHcMSHd!MSHef!", 
                    "!", "", "MSH");
            test(bufLen,  "1\u00e4bc+-def+-",   
                    "", "+-", "");
            test(bufLen,  "2ab!+-cd+-e!+-ok!", 
                    "!", "+-", "");
            test(bufLen,  "3a!b+c!ok", 
                    "!", "", "");
            test(bufLen,  "4a!+-bc!d+-e!+-ok!", 
                    "!", "+-", "");
            
            // Split a file into one output file per record
            String filename = "testB.txt.ok";
            File directory = new File("D:/testdata/splitter/HL7Files");
            File infile = new File(directory, filename);

            // Splits a file using CRLF as the end mark and "MSH" as the start mark, with a
            // 1024-byte buffer.
            test(1024, infile,
                    "\r\n", "", "MSH");
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
