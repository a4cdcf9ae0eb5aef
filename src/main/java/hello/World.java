/*
 * Records a running trace of the program in one shared string, innerState, using AspectJ advice.
 * Before each woven method runs, its name and arguments are appended. After it returns, its return
 * value is appended, and after each field assignment, the assigned value. Whenever the string
 * grows past lengthConstant characters, it is replaced by the lowercase hex digest of itself under
 * hashAlg, which keeps it bounded while it still depends on everything recorded. Advice around
 * main reads both settings from the command line first, then at the end hashes once more and
 * prints the result.
 */
package hello;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * All advice calls share this static state. innerState starts null, so the first += writes the
 * text "null" ahead of the trace, which writeInnerState strips later.
 */
@Aspect
public class World {
	public static String innerState; //class member variable for the inner state of the program
	/**
	 * Compared against innerState.length(), so it counts characters. beforeMainExecution may
	 * replace it from -INNERSTATEthreshold.
	 */
	public static int lengthConstant = 1000; //contains the length constant
	/**
	 * Any MessageDigest algorithm name, which -INNERSTATEhash can override.
	 */
	public static String hashAlg = "SHA-1"; //contains the hash algorithm
	
	/**
	 * converting the digest bytes into a lowercase hex string.
	 * @param data the digest bytes
	 * @return String at the shape of a hash.
	 */
    private static String INNERSTATEKUconvertToHex(byte[] data) {
        // Emits two hex digits per byte, high nibble first, so a 20-byte SHA-1 digest becomes 40
        // characters.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++) { 
            // The byte is sign-extended to int before the shift, and the 0xF mask keeps only its
            // high nibble. For example, (byte)0xA5 gives 10, appended as 'a'.
            int halfbyte = (data[i] >>> 4) & 0xF;
            int two_halfs = 0;
            // Runs exactly twice, because two_halfs is 0 at the first test and 1 at the second.
            do { 
                if ((0 <= halfbyte) && (halfbyte <= 9)) 
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                // Low nibble for the second pass. For 0xA5 this is 5, completing "a5".
                halfbyte = data[i] & 0xF;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }
    
	/**
	 * Matches every method execution except main and the listed helpers, so the aspect's own
	 * bookkeeping is not recorded as program activity.
	 */
	@Pointcut("(execution(* *(..)) && "
			+ "(!execution(void main(..))"
			+ " && (!execution(void INNERSTATEKUhandleArrays(..)) && "
			+ "(!execution(void INNERSTATEKUhash(..)) && "
			+ "(!execution(void INNERSTATEKUhandleObjects(..)) "
			+ "&& (!execution(java.lang.String INNERSTATEKUconvertToHex(..)) "
			+ "&& (!execution(void INNERSTATEKUaddToInnerState(..)) "
			+ "&& (!execution(void INNERSTATEKUaddition(..)) && "
			+ "!execution(void INNERSTATEKUwriteInnerState(..))))))))))")
	void functionExecuted() {};
	
	/**
	 * Matches every field write except the aspect's three static fields, so updating the state
	 * does not record itself.
	 */
	@Pointcut("(set(* *) && (!set(java.lang.String innerState) "
			+ "&& (!set(int lengthConstant) && !set(java.lang.String hashAlg))))")
	void setField() {};
	
	/**
	 * Brackets the whole run: settings are read before main, and the final digest is printed after
	 * it.
	 */
	@Pointcut("execution(void main(..))")
	void mainExecution() {};
	
	/**
	 * hashes the inner state
	 * using the algorithm specified by the user.
	 * @throws UnsupportedEncodingException
	 * @throws NoSuchAlgorithmException
	 */
    private void INNERSTATEKUhashAlgorithm() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] theTextToDigestAsBytes;
        theTextToDigestAsBytes = innerState.getBytes("iso-8859-1");
		
		MessageDigest md = MessageDigest.getInstance(hashAlg);	
		// ISO-8859-1 encodes each character as one byte, so innerState.length() equals the byte
		// count passed to update.
		md.update(theTextToDigestAsBytes, 0, innerState.length());
		
		//digest() method is called to calculate message digest
		byte[] digest=md.digest();
		innerState = INNERSTATEKUconvertToHex(digest); //updates the inner state with the hashed string
	}
	
    private void INNERSTATEKUhash() {
		// On an unknown algorithm name, the stack trace is printed and innerState stays unhashed,
		// so it keeps growing.
		try {
			INNERSTATEKUhashAlgorithm();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
    }

    private void INNERSTATEKUhandleArrays(Object arr) {
		// Boxes the elements of primitive or String arrays into an Object[] so Arrays.deepToString
		// can format them; for example, int[]{1, 2} appends "[1, 2]". Any other array type leaves
		// objList null, which appends the text "null".
		Object[] objList = null;
		
		//changes the value of the arr into list
		if(arr instanceof int[]) {
			int[] list = (int[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {
				objList[i] = list[i];
			}			
		} else if(arr instanceof char[]) {
			char[] list = (char[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {
				objList[i] = list[i];
			}		
		} else if(arr instanceof byte[]) {
			byte[] list = (byte[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {
				objList[i] = list[i];
			}		
		} else if(arr instanceof short[]) {
			short[] list = (short[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {
				objList[i] = list[i];
			}		
		} else if(arr instanceof long[]) {
			long[] list = (long[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {
				objList[i] = list[i];
			}				
		} else if(arr instanceof float[]) {
			float[] list = (float[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {				
				objList[i] = list[i];
			}		
		} else if(arr instanceof double[]) {
			double[] list = (double[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {
				objList[i] = list[i];
			}		
		} else if(arr instanceof boolean[]) {
			boolean[] list = (boolean[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {
				objList[i] = list[i];
			}			
		} else if(arr instanceof String[]) {
			String[] list = (String[]) arr;
			objList = new Object[list.length];
			for(int i = 0 ; i < objList.length ; i++) {
				objList[i] = list[i];
			}			
		}

		innerState += Arrays.deepToString(objList);
		
		if(innerState != null && innerState.length() > lengthConstant){
			INNERSTATEKUhash();				
		}
    }
    
    /**
     * Appends the comma-separated pieces of a toString text without the commas, dropping pieces
     * where '@' is followed by exactly eight hex digits.
     */
    private void INNERSTATEKUhandleObjects(String oldVal) {
		String newVal = "";
		String temp = "";
		String check = "";
		// For example, "a@1b6d3586, b" splits into "a@1b6d3586" and " b". The first is dropped, so
		// only " b" is appended.
		String[] list = oldVal.split(",");
		
		for(int k = 0 ; k < list.length ; k++) { 
			if(!list[k].contains("@")) {
				newVal += list[k];
				continue;
			}
			temp = list[k];
			temp = temp.trim();
			// A piece whose trimmed text starts with '@' is kept whole.
			if(temp.charAt(0) != '@') {
				int previousIndexOfAt = temp.indexOf('@') - 1;
				int nextIndexOfAt = previousIndexOfAt + 2; 
				if(temp.charAt(previousIndexOfAt) != '[' && temp.charAt(previousIndexOfAt) != ' ' && temp.charAt(previousIndexOfAt) != ',') {
					// collect the characters after '@' to test whether they look like a hash code
					check = "";
					// Collects characters until ']', a space, a comma, or the end of the piece;
					// for example, "x@1b6d3586]" collects "1b6d3586".
					while(nextIndexOfAt < temp.length() &&
						temp.charAt(nextIndexOfAt) != ']' && temp.charAt(nextIndexOfAt) != ' ' && temp.charAt(nextIndexOfAt) != ',') {
						check += temp.charAt(nextIndexOfAt);
						nextIndexOfAt++;
					}
					// Exactly eight hex digits counts as a hash code, and anything else keeps the
					// piece.
					if(!check.matches("[a-fA-F0-9][a-fA-F0-9][a-fA-F0-9][a-fA-F0-9][a-fA-F0-9][a-fA-F0-9][a-fA-F0-9][a-fA-F0-9]")) {
						newVal += list[k];
						check = "";						
					}
				}
			} else {
				newVal += list[k];					
			}
		}
		innerState += newVal;
    }
    
    /**
     * Expects a non-null value; callers append the text "null" instead.
     */
    private void INNERSTATEKUaddition(Object singleParameterOrReturnValue) {
		if(singleParameterOrReturnValue.getClass().isArray()) {
			INNERSTATEKUhandleArrays(singleParameterOrReturnValue);
		} else if(singleParameterOrReturnValue.toString().contains("@")) {
			String hashCodeOfObject = Integer.toHexString(singleParameterOrReturnValue.hashCode());
        	String oldVal = singleParameterOrReturnValue.toString();
			// The default Object.toString is the class name, '@', and this hex hash code. On a
			// match, only the class name is kept, so per-object hash codes stay out of the state.
			if(singleParameterOrReturnValue.toString().contains(hashCodeOfObject)) {
				innerState += oldVal.substring(0 , oldVal.indexOf("@"));
			} else if(oldVal.contains(",")) {
				INNERSTATEKUhandleObjects(oldVal);
			} else {
				innerState += singleParameterOrReturnValue;
			}				
		} else {
			innerState += singleParameterOrReturnValue;
		}      	
    }
    
    /**
     * Appends arguments in order and checks the threshold after each one, so the state is hashed
     * as soon as it crosses lengthConstant.
     */
    private void INNERSTATEKUaddToInnerState(Object[] argumentList) {
        for(int i = 0 ; i < argumentList.length ; i++) {
        	if(argumentList[i]!=null) {
        		INNERSTATEKUaddition(argumentList[i]);				
        	} else {
				innerState += "null";
			}

			if(innerState != null && innerState.length() > lengthConstant){
				INNERSTATEKUhash();
			}
        }    	
    }
    
    private void INNERSTATEKUwriteInnerState() {
		// Removes every "null" substring, including the one left by the first += on the null
		// state. A hex digest cannot contain this text.
		if(innerState != null && innerState.contains("null")) {
			innerState = innerState.replace("null", "");
		}
		System.out.println(innerState);
    }
	
	/**
	 * runs after a field is set and updates the inner state with
	 * the assigned value
	 */	
	@After(value = "setField()")
	public void afterSetField(JoinPoint thisJoinPoint) {
		// Retrieve the arguments in an object array
		Object[] args = thisJoinPoint.getArgs();
		// For a field-set join point, getArgs holds the single value being assigned.
		INNERSTATEKUaddToInnerState(args);
	}

	@AfterReturning(pointcut = "functionCall()",
		      returning= "returnVal")
	public void afterReturningFunctionCall(Object returnVal) {
		if(returnVal!=null) {
			INNERSTATEKUaddition(returnVal);
		} else {
			innerState += "null";
		}
		if(innerState != null && innerState.length() > lengthConstant){
			INNERSTATEKUhash();
		}
	}
	
	/**
	 * runs before the functions execution and updates the inner state with the
	 * functions name and args
	 */	
	@Before(value = "functionExecuted()")
	public void beforeFunctionExecuted(JoinPoint thisJoinPoint) {
		String functionName = thisJoinPoint.getSignature().getName();
		// The name goes in before the arguments, so each call reads as its name followed by its
		// values.
		innerState += functionName;
		Object[] args = thisJoinPoint.getArgs();
		INNERSTATEKUaddToInnerState(args);
	}
	
	@After(value = "mainExecution()")
	public void afterMainExecution() {
		// Hashing once more before printing makes the output a digest even when the state never
		// crossed the threshold.
		INNERSTATEKUhash();
		INNERSTATEKUwriteInnerState();
	}
	
	@Before(value = "mainExecution()")
	public void beforeMainExecution(JoinPoint thisJoinPoint) {
		Object[] args = thisJoinPoint.getArgs();
		// main's only parameter is its String[]. With no arguments, the loop is skipped and the
		// defaults stay.
		String[] list = (String[]) args[0];
		// Both prefixes end in a space, so an option and its value must arrive as one argument;
		// for example, "-INNERSTATEhash MD5" sets hashAlg to "MD5".
		String prefixHash = "-INNERSTATEhash ";
		String prefixThreshold = "-INNERSTATEthreshold ";
		boolean hashAssigned = false;
		boolean lengthConstantAssigned = false;
		for(int i = 0 ; i < list.length ; i++){		
			if(list[i].contains(prefixHash)){
				hashAlg = list[i].replace(prefixHash, "");
				hashAssigned = true;
			} else if(list[i].contains(prefixThreshold)){
				// A non-numeric value makes parseInt throw NumberFormatException out of this
				// advice.
				lengthConstant = Integer.parseInt(list[i].replace(
					prefixThreshold, ""));
				lengthConstantAssigned = true;
			}
			// Stops once both settings are found, so later occurrences are ignored. A repeat seen
			// before the other setting overwrites the earlier value.
			if(hashAssigned && lengthConstantAssigned){
				break;
			}
		}
	}
	
	/**
	 * Has the same exclusions as functionExecuted, except that the INNERSTATEKUhash* wildcard also
	 * matches INNERSTATEKUhashAlgorithm. afterReturningFunctionCall uses it.
	 */
	@Pointcut("(execution(* *(..)) && (!execution(void main(..)) && (!execution(void INNERSTATEKUhandleArrays(..)) && (!execution(void INNERSTATEKUhash*(..)) && (!execution(void INNERSTATEKUhandleObjects(..)) && (!execution(java.lang.String INNERSTATEKUconvertToHex(..)) && (!execution(void INNERSTATEKUaddToInnerState(..)) && (!execution(void INNERSTATEKUaddition(..)) && !execution(void INNERSTATEKUwriteInnerState(..))))))))))")
	void functionCall() {};	
}
