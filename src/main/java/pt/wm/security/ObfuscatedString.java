/*
 * Builds a string one character at a time through chained calls, each named after the character it
 * appends, so text is written in code as a sequence of method calls instead of a literal. The only
 * state is one String that starts empty and only grows. Every method returns the same instance, so
 * one expression can chain any number of calls. toString() reads the text built so far and can be
 * called at any point without resetting it. The order of the calls alone fixes the order of the
 * characters in the result.
 */
package pt.wm.security;

public class ObfuscatedString{
	/**
	 * Accumulated text; each append builds a new String and reassigns it, so a chain of n calls
	 * creates n intermediate strings.
	 */
	private String _value;
	
	public ObfuscatedString(){ 
		// Starts empty so the character from the first call becomes the first character of the
		// result.
		_value = ""; 
	}
	
	@Override
	public String toString(){ 
		// Returns the current text without clearing it; further calls keep appending to the same
		// value.
		return _value; 
	}
	
	public ObfuscatedString a(){
		_value += "a"; 
		return this;
	}

	public ObfuscatedString b(){
		_value += "b"; 
		return this;
	}

	public ObfuscatedString c(){
		_value += "c"; 
		return this;
	}

	public ObfuscatedString d(){
		_value += "d"; 
		return this;
	}

	public ObfuscatedString e(){
		_value += "e"; 
		return this;
	}

	public ObfuscatedString f(){
		_value += "f"; 
		return this;
	}

	public ObfuscatedString g(){
		_value += "g";
		return this;
	}

	public ObfuscatedString h(){
		_value += "h";
		return this;
	}

	public ObfuscatedString i(){
		_value += "i"; 
		return this;
	}

	public ObfuscatedString j(){
		_value += "j"; 
		return this;
	}

	public ObfuscatedString k(){
		_value += "k"; 
		return this;
	}

	public ObfuscatedString l(){
		_value += "l"; 
		return this;
	}

	public ObfuscatedString m(){
		_value += "m"; 
		return this;
	}

	public ObfuscatedString n(){
		_value += "n"; 
		return this;
	}

	public ObfuscatedString o(){
		_value += "o"; 
		return this;
	}

	public ObfuscatedString p(){
		_value += "p"; 
		return this;
	}

	public ObfuscatedString q(){
		_value += "q"; 
		return this;
	}

	public ObfuscatedString r(){
		_value += "r"; 
		return this;
	}

	public ObfuscatedString s(){
		_value += "s";
		return this;
	}

	public ObfuscatedString t(){
		_value += "t";
		return this;
	}

	public ObfuscatedString u(){
		_value += "u"; 
		return this;
	}

	public ObfuscatedString v(){
		_value += "v";
		return this;
	}

	public ObfuscatedString w(){
		_value += "w"; 
		return this;
	}

	public ObfuscatedString x(){
		_value += "x"; 
		return this;
	}

	public ObfuscatedString y(){
		_value += "y";
		return this;
	}

	public ObfuscatedString z(){
		_value += "z";
		return this;
	}
	
	/**************************************************************************
	 *	Uppercase characters
	 **************************************************************************/
	
	public ObfuscatedString A(){
		// Uppercase letters get their own methods because Java names are case-sensitive, so A()
		// and a() coexist and append different characters.
		_value += "A"; 
		return this;
	}

	public ObfuscatedString B(){
		_value += "B"; 
		return this;
	}

	public ObfuscatedString C(){
		_value += "C"; 
		return this;
	}

	public ObfuscatedString D(){
		_value += "D"; 
		return this;
	}

	public ObfuscatedString E(){
		_value += "E"; 
		return this;
	}

	public ObfuscatedString F(){
		_value += "F"; 
		return this;
	}

	public ObfuscatedString G(){
		_value += "G";
		return this;
	}

	public ObfuscatedString H(){
		_value += "H";
		return this;
	}

	public ObfuscatedString I(){
		_value += "I"; 
		return this;
	}

	public ObfuscatedString J(){
		_value += "J"; 
		return this;
	}

	public ObfuscatedString K(){
		_value += "K"; 
		return this;
	}

	public ObfuscatedString L(){
		_value += "L"; 
		return this;
	}

	public ObfuscatedString M(){
		_value += "M"; 
		return this;
	}

	public ObfuscatedString N(){
		_value += "N"; 
		return this;
	}

	public ObfuscatedString O(){
		_value += "O"; 
		return this;
	}

	public ObfuscatedString P(){
		_value += "P"; 
		return this;
	}

	public ObfuscatedString Q(){
		_value += "Q"; 
		return this;
	}

	public ObfuscatedString R(){
		_value += "R"; 
		return this;
	}

	public ObfuscatedString S(){
		_value += "S";
		return this;
	}

	public ObfuscatedString T(){
		_value += "T";
		return this;
	}

	public ObfuscatedString U(){
		_value += "U"; 
		return this;
	}

	public ObfuscatedString V(){
		_value += "V";
		return this;
	}

	public ObfuscatedString W(){
		_value += "W"; 
		return this;
	}

	public ObfuscatedString X(){
		_value += "X"; 
		return this;
	}

	public ObfuscatedString Y(){
		_value += "Y";
		return this;
	}

	public ObfuscatedString Z(){
		_value += "Z";
		return this;
	}
	
	/**************************************************************************
	 *	Digits
	 **************************************************************************/
	
	public ObfuscatedString _1(){
		// Digit methods start with an underscore because a Java identifier cannot begin with a
		// digit; _0 is declared last, but its place in a result depends only on when it is called.
		_value += "1";
		return this;
	}
	
	public ObfuscatedString _2(){
		_value += "2";
		return this;
	}
	
	public ObfuscatedString _3(){
		_value += "3";
		return this;
	}
	
	public ObfuscatedString _4(){
		_value += "4";
		return this;
	}
	
	public ObfuscatedString _5(){
		_value += "5";
		return this;
	}
	
	public ObfuscatedString _6(){
		_value += "6";
		return this;
	}
	
	public ObfuscatedString _7(){
		_value += "7";
		return this;
	}
	
	public ObfuscatedString _8(){
		_value += "8";
		return this;
	}
	
	public ObfuscatedString _9(){
		_value += "9";
		return this;
	}
	
	public ObfuscatedString _0(){
		_value += "0";
		return this;
	}
	
	/**************************************************************************
	 *	Symbols & Punctuation
	 **************************************************************************/
	
	public ObfuscatedString space(){
		// Symbol methods name the character in words because punctuation cannot appear in an
		// identifier.
		_value += " ";
		return this;
	}
	
	public ObfuscatedString point(){
		_value += ".";
		return this;
	}
	
	public ObfuscatedString dash(){
		_value += "-";
		return this;
	}
	
	public ObfuscatedString comma(){
		_value += ",";
		return this;
	}
	
	public ObfuscatedString semicolon(){
		_value += ";";
		return this;
	}
	
	public ObfuscatedString colon(){
		_value += ":";
		return this;
	}
	
	public ObfuscatedString quotation(){
		// The escape makes this append one double-quote character, not a backslash followed by a
		// quote.
		_value += "\"";
		return this;
	}
	
	public ObfuscatedString plus(){
		_value += "+";
		return this;
	}
	
	public ObfuscatedString equals(){
		// This equals() takes no argument, so it overloads rather than overrides
		// Object.equals(Object): x.equals(y) still compares two objects, while x.equals() appends
		// "=" and returns x.
		_value += "=";
		return this;
	}
	
	public ObfuscatedString paren_left(){
		_value += "(";
		return this;
	}
	
	public ObfuscatedString paren_right(){
		_value += ")";
		return this;
	}
	
	public ObfuscatedString asterisk(){
		_value += "*";
		return this;
	}
	
	public ObfuscatedString ampersand(){
		_value += "&";
		return this;
	}

	public ObfuscatedString caret(){
		_value += "^";
		return this;
	}
	
	public ObfuscatedString percent(){
		_value += "%";
		return this;
	}
	
	public ObfuscatedString dolar(){
		// Callers must use the name dolar exactly as spelled to append "$".
		_value += "$";
		return this;
	}
	
	public ObfuscatedString pound(){
		_value += "#";
		return this;
	}
	
	public ObfuscatedString at(){
		_value += "@";
		return this;
	}
	
	public ObfuscatedString exclamation(){
		_value += "!";
		return this;
	}
	
	public ObfuscatedString back_slash(){
		// The doubled backslash in the literal is a single escape, so exactly one backslash
		// character is appended.
		_value += "\\";
		return this;
	}
	
	public ObfuscatedString forward_slash(){
		_value += "/";
		return this;
	}
	
	public ObfuscatedString curly_left(){
		_value += "{";
		return this;
	}
	
	public ObfuscatedString curly_right(){
		_value += "}";
		return this;
	}
	
	public ObfuscatedString bracket_left(){
		_value += "[";
		return this;
	}
	
	public ObfuscatedString bracket_right(){
		_value += "]";
		return this;
	}
	
	public ObfuscatedString bar(){
		_value += "|";
		return this;
	}
	
	public ObfuscatedString less_than(){
		_value += "<";
		return this;
	}
	
	public ObfuscatedString greater_than(){
		_value += ">";
		return this;
	}
	
	public ObfuscatedString underscore(){
		// Last single-character appender; each symbol method adds one character, so a result has
		// as many characters as appending calls.
		_value += "_";
		return this;
	}
	
	/**************************************************************************
	 *	Convenience Methods
	 **************************************************************************/
	
	public ObfuscatedString ___(){
		_value += space();
		return this;
	}
	
	public ObfuscatedString dot(){
		_value += point();
		return this;
	}
	
}
