/*
 * Converts between byte arrays and uppercase hex strings, and parses a small byte-description
 * language. The encoders emit two characters per byte through byteToHexString and nibbleToHex. The
 * decoders uppercase the input and look each character up in HEX_DIGITS. parseData scans its input
 * once into a buffer grown by resize, using a bracket stack to reserve a length byte for each
 * group and fill it in at the closing bracket. The hex converters report bad input by returning
 * null; parseData throws IllegalArgumentException.
 */
package com.ralvelor.crypto.util;

import java.nio.ByteBuffer;

public class HexUtil {

	/**
	 * A character's index in this string is its nibble value, so indexOf decodes a digit and
	 * returns -1 for any other character.
	 */
	private static final String HEX_DIGITS = "0123456789ABCDEF";

	public static String byteArrayToHexString( byte[] input)
	{
		if (input == null) return null;
		// Handled here because the range overload returns null for a length of 0.
		if (input.length == 0) return "";

		return byteArrayToHexString(input, 0, input.length);
	}

	public static String byteArrayToHexString( byte[] input, int start, int length)
	{
		if (input != null && start >= 0 && length >= 1 && 
			input.length >= 1 && input.length >= (start + length))
		{
			String result = new String();

			for( int i = 0; i < length; i++)
			{
				result += byteToHexString( input[i+start]);
				
				if ((result.length()/2) != (i+1))
				{
					return null;
				}
			}

			return result;
		}
		else
		{
			return null;
		}
	}

	public static String byteToHexString( byte input)
	{
		// The shift is arithmetic: for 0xAB (-85) it gives -6, i.e. 0xFA, and nibbleToHex masks
		// that back to 0x0A, so the result is "AB".
		byte highNibble = (byte) ( input >> 4 );
		byte lowNibble = (byte) ( input & 0x0F );

		String result = new String();

		result = result + nibbleToHex( highNibble);
		result = result + nibbleToHex( lowNibble);

		return result;
	}
	
	private static String nibbleToHex( byte input)
	{
		input = (byte) (input & 0x0F);

		String result = new String();

		if( input <= 9)
		{
			result = result + (char)(input + '0');
		}
		else
		{
			result = result + (char)(input + 'A'-10);
		}

		return result;
	}

	public static byte[] hexStringToByteArray( String input)
	{
		if (input == null) return null;
		
		return hexStringToByteArray(input,0,input.length());
	}

	public static byte[] hexStringToByteArray( String input, int start, int length)
	{
		if (input == null || input.length() < 2 || start < 0 || length < 0 || (length % 2) != 0
			|| (start + length) > input.length())
		{
			return null;
		}
		
		input = input.trim();
		
		if((input.length()%2) != 0)
		{
			return null;
		}
		
		try
		{
		
			// Uppercasing lets lowercase digits match, e.g. "1f" becomes "1F", which decodes to 1
			// and 15, so (1<<4)|15 = 0x1F.
			input = input.toUpperCase();
		
			byte[] result = new byte[length/2];
		
			for( int i = 0; i < length; i=i+2)
			{					
			
				int i1 = HEX_DIGITS.indexOf(input.charAt(i+start));
				if (i1 == -1) return null;
		
				int i2 = HEX_DIGITS.indexOf(input.charAt(i+1+start));
				if (i2 == -1) return null;
		
				result[i/2] = (byte)((i1<<4)| i2);
			}
		
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static byte hexStringToByte( String input)
	{
		byte[] result = hexStringToByteArray( input);
		// Invalid input and input that is not exactly one byte both give 0, which cannot be told
		// apart from the byte 00.
		if (result == null) return 0;
		if (result.length != 1) return 0;
		return result[0];
	}

	public static byte[] parseData( String input)
	{
		return parseData( input, 0, input.length());
	}

	/**
	 * Hex digit pairs are the default, with spaces skipped; '|' toggles character mode, where the
	 * low eight bits of each char become one byte. A '#' or '%' before (, <, { or [ opens a group,
	 * and its length byte is written in front of its contents when the matching closer is read,
	 * e.g. "#(0102)" gives 02 01 02.
	 */
	public static byte[] parseData( String input, int pos, int end)
	{
		int wi = 0;
		int bstack = -1;
		char[] braceType = new char[25];            // Open character stack
		int[]  bracePos = new int[25];              // Position stack
		byte[] data = new byte [256];
		boolean hexMode = true;
		
		boolean[]  flagStackBERTLV = new boolean[25]; 
		int        flagStackIndex = -1;
		
	loop: for (;pos<end;)
	{
		char c = input.charAt(pos++);
		// Test for open "(", "<", "{" or "[" after '#' or '%'
		if ( c == '#' || c == '%' )          
		{ 
			if (pos < end)
			{
				char openChar = input.charAt(pos);
				if (openChar == '(' || openChar == '<' || openChar == '{' || openChar == '[') 
				{ 
					bstack++;
					braceType[bstack] = openChar=='(' ? ')' : openChar=='<' ? '>' : openChar=='{' ? '}' : ']';
					bracePos[bstack] = wi++;
					pos++;
					if(c == '%')
					{
						flagStackIndex++;
						flagStackBERTLV[flagStackIndex] = true;  // BER-TLV length format
					}
					else
					{
						flagStackIndex++;
						flagStackBERTLV[flagStackIndex] = false; // normal length format
					}
					continue loop; 
				}
			}
		}
		
		// Test for close bracket
		if (bstack>=0 && c==braceType[bstack])
		{
			int lenIdx = bracePos[bstack];
			
			boolean flagBERTLV = flagStackBERTLV[flagStackIndex--];
			
			if(flagBERTLV)
			{
				// BER-TLV length encoding
				int length = wi - bracePos[bstack] - 1;
				// Lengths up to 127 fit in the reserved byte. Longer contents are shifted right to
				// make room for an 81, 82 or 83 prefix and one to three length bytes, e.g. 200
				// bytes give 81 C8.
				if (length <= 127) {
					data[lenIdx] = (byte)length;
				}
				else {
					byte[] lenBytes = ByteBuffer.allocate(4).putInt(length).array();
					if ((length >= 128) && (length <= 255)) { // shift Array 1 to right
						data = shiftArrayToRight(data, lenIdx+1, 1, wi);
						data[lenIdx++] = (byte) 0x81;
						data[lenIdx]   = (byte) (length);
						wi++; 
					}
					else if ((length >= 256) && (length <= 65535)) { // shift Array 2 to right
						data = shiftArrayToRight(data, lenIdx+1, 2, wi);
						data[lenIdx++] = (byte) 0x82;
						System.arraycopy(lenBytes, 2, data, lenIdx, 2);
						wi += 2;
					}
					else if ((length >= 65536) && (length <= 16777215)) { // shift Array 3 to right
						data = shiftArrayToRight(data, lenIdx+1, 3, wi);
						data[lenIdx++] = (byte) 0x83;
						System.arraycopy(lenBytes, 1, data, lenIdx, 3);
						wi += 3;
					}
				}
			}
			else
			{
				// Only the low eight bits of the content length are stored here.
				data[lenIdx] = (byte) (wi - bracePos[bstack] - 1);
			}
			bstack--;
			continue loop;
		}

		// Test for "|": toggle between hex and character mode
		if(c == '|')
		{
			hexMode = !hexMode;
			continue loop;
		}
		
		// Test for range syntax: "[", ("0".."9"|"A".."F"), ("-"|"x"), ("0".."9"|"A".."F"), "]"
		if(c == '[' && pos+6 <= end && input.charAt(pos+5) == ']')
		{
			// pos is already past '[', so the digits sit at pos+0..1 and pos+3..4, with the
			// operator at pos+2. Character.digit gives -1 for a non-hex character, which makes the
			// combined value negative.
			int v1 = (Character.digit(input.charAt(pos+0),16) << 4) | Character.digit(input.charAt(pos+1),16);
			int v2 = (Character.digit(input.charAt(pos+3),16) << 4) | Character.digit(input.charAt(pos+4),16);

			if(v1 < 0 || v2 < 0)
			{
				throw new IllegalArgumentException("Illegal hex digits at pos: "+pos + "v1=" + v1 + " v2="+v2);
			}

			char operator = input.charAt(pos+2);

			if(operator == '-')
			{
				// Writes an inclusive run in either direction: [01-03] gives 01 02 03, and [03-01]
				// gives 03 02 01.
				int step = v1 < v2 ? 1 : -1;

				data = resize(data, wi + (v2-v1)*step + 1);

				while(v1 != v2)
				{
					data[wi++] = (byte)v1;
					v1 += step;
				}

				data[wi++] = (byte)v2;
			}
			else if(operator == 'x')
			{
				// Repeats v2 v1 times: [03x00] gives 00 00 00.
				data = resize(data, wi + v1);

				while(v1-- > 0)
				{
					data[wi++] = (byte)v2;
				}
			}
			else 
			{				
				throw new IllegalArgumentException ("Illegal operator [ "+ operator + " ]");
			}
			
			pos += 6;
			continue loop;
		}

		// Default case: char to hex byte parsing
		data = resize(data, wi+1);

		if(hexMode)
		{
			if ( c==' ' ) continue loop;
			// In hex mode, a '#' or '%' without an opening bracket also lands here and raises an
			// exception as a non-hex digit.
			if (pos>=end) throw new IllegalArgumentException ("Odd number of hex digits at pos: "+pos);
			int v=((Character.digit(c,16)<<4)|Character.digit(input.charAt(pos),16));
			if (v<0) throw new IllegalArgumentException ("Illegal hex digits at pos: "+pos);
			data[wi++]=(byte)v;
			pos++;
		}
		else
		{
			data[wi++]=(byte)c;
		}
	}

	// Check for open brace
	if (bstack>=0)
	throw new IllegalArgumentException ("Unmatched #"+braceType[bstack]+".");

	// Trim
	if (wi<data.length)
	{
		byte[] d=new byte[wi];
		System.arraycopy(data,0,d,0,wi);
		data=d;
	}
	
	return data;
	}

	private static byte[] shiftArrayToRight(byte[] data, int idx, int shift, int cIdx)
	{	
		data = resize(data, cIdx+shift);
		System.arraycopy(data, idx, data, idx+shift, data.length-(idx+shift));
		return data;
	}

	static byte[] resize (byte[] data, int n)
	{
		if (n>data.length)
		{
			// The 256 bytes of slack mean byte-by-byte appends reallocate only about once per 256
			// bytes.
			byte[] d = new byte[n+256];
			System.arraycopy(data,0,d,0,data.length);
			data=d;
		}
		return data;
	}

	
	static String[] resize (String[] data, int n)
	{
		if (n>data.length)
		{
			String[] d = new String[n+256];
			System.arraycopy(data,0,d,0,data.length);
			data=d;
		}
		return data;
	}
}
