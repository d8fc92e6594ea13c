package nova.js;

import java.util.StringTokenizer;

/**
 *  Preprocesses NovaScript into JavaScript by rewriting each
 *  exponent "x ^ y" as "Math.pow(x, y)". Other tokens are copied
 *  through, separated by single spaces.
 */
public class NStoJS {
	public static String preproc(String s){
		StringBuffer sb = new StringBuffer();
		// Operators are returned as tokens, so "a*b" splits into separate parts. Only the single
		// token directly before "^" and the first token after it become the operands.
		StringTokenizer st = new StringTokenizer(s, "^ \t\n*/+-", true);
		String last = "";
		while (st.hasMoreElements()){
			String buffer = st.nextToken();
			if (buffer.equals(" ") || buffer.equals("\n") || buffer.equals("\t")){
			}else if (buffer.equals("^")){
				String tok;
				do{ tok = st.nextToken();
				}while (tok.equals(" ") || tok.equals("\n") || tok.equals("\t"));
				if (tok.equals("-")){
					String num;
					do{ num = st.nextToken();
					}while (num.equals(" ") || num.equals("\n") || num.equals("\t"));
					tok = "-" + num;
				}
				// When "^" comes last, st.nextToken throws NoSuchElementException.
				sb.append(String.format("Math.pow(%s, %s)", last.trim(), tok.trim()));
				last = "";
			}else{
				// Each token is held back in last for one step so that a following "^" can take it
				// as the base.
				sb.append(last).append(" ");
				last = buffer;
			}
		}
		sb.append(last);
		return sb.toString().trim();
	}
}
