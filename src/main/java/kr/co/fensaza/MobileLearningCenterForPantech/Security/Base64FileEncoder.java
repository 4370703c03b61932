package kr.co.fensaza.MobileLearningCenterForPantech.Security;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class Base64FileEncoder 
{

	/**
	 * Encodes the file into another file using base64.
	 */
	public static void main(String[] args) throws IOException 
	{
		if (args.length != 2)
		{
			System.out.println("Command line parameters: inputFileName outputFileName");
			System.exit(9);
		}
		encodeFile(args[0], args[1]);
	}

	/**
	 * Encodes the file using base64.
	 *
	 */
	private static void encodeFile(String inputFileName, String outputFileName) throws IOException 
	{
		BufferedWriter out = null;
		BufferedInputStream in = null;
		try
		{
			in = new BufferedInputStream(new FileInputStream(inputFileName));
			// The base64 output is plain ASCII, so the writer's default charset does not alter it.
			out = new BufferedWriter(new FileWriter(outputFileName));
			encodeStream(in, out);
			out.flush();
		}
		finally
		{
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	/**
	 * Encodes an input stream using base64.
	 * 
	 */
	private static void encodeStream(InputStream in, BufferedWriter out) throws IOException 
	{
		// 57 bytes is a multiple of 3, so each full chunk encodes to 76 characters with no
		// padding, the lines of coreutils base64. Only the final line can carry padding, which
		// lets the decoder handle each line separately.
		byte[] buf = new byte[57];   // multiple of 3
		while (true)
		{
			int len = in.read(buf);
			// read returns -1 at end of file, which ends the loop. An empty input file yields an
			// empty output file.
			if (len <= 0) break;
			String s = Base64Coder.encode(buf, 0,len);
			out.write(s);
			out.newLine();
		}
	}

}
