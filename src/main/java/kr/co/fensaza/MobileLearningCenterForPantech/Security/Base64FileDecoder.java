/*
 * Command-line tool that reads a base64 text file line by line and writes the decoded bytes to an
 * output file.
 */
package kr.co.fensaza.MobileLearningCenterForPantech.Security;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

public class Base64FileDecoder {

	/**
	 * Decodes the file into another file using base64.
	 */
	public static void main(String[] args) throws IOException {
		// Anything but exactly two arguments prints the usage line and exits with status 9.
		if (args.length != 2) {
			System.out.println("Command line parameters: inputFileName outputFileName");
			System.exit(9);
		}
		decodeFile(args[0], args[1]);
	}

	/**
	 * Decodes the file using base64.
	 */
	private static void decodeFile(String inputFileName, String outputFileName) throws IOException 
	{
		BufferedReader in = null;
		BufferedOutputStream out = null;
		try
		{
			in = new BufferedReader(new FileReader(inputFileName));
			out =new BufferedOutputStream(new FileOutputStream(outputFileName));
			decodeStream(in, out);
			out.flush();
		}
		finally
		{
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	/**
	 * Decodes an input stream using base64.
	 */
	private static void decodeStream(BufferedReader in,OutputStream out) throws IOException 
	{
		while (true)
		{
			String s = in.readLine(); 
			if (s == null) break;
			// Each line is decoded on its own, so every line must be complete base64, as the lines
			// Base64FileEncoder writes from 57-byte chunks are; an empty file gives an empty
			// output.
			byte[] buf = Base64Coder.decodeLines(s);
			out.write(buf);
		}

	}

}
