package jldr;

import java.util.Arrays;

import garmeto.misc.DDS208;

/**
 * Compiles a ladder instruction list into the board's object code and its A20 text. One statement
 * a line, ';' starts a comment. A failed compile leaves an error code, the offset of the line at
 * fault and an empty object code.
 */
public class LadderEngine {

   private static final int MAX_CODE_LENGTH=65535;
   // Opcodes 01 to 0B, one more than the index.
   private static final String[] MNEMONICS_BY_OPCODE={"LD", "LDN", "AND", "ANDN", "OR", "ORN", "ANDLD", "ORLD", "OUT", "SET", "RST"};

   private int m_errorCode=0;
   private int m_errorPosition=0;
   private byte[] m_objectCode=new byte[0];
   private String m_a20="";

   private byte[] m_code;
   private int m_codeLength;
   // The open data block: its first DM index, the ORG line's offset, where its word count goes
   // and how many words it has; m_orgIndex is -1 when no block is open.
   private int m_orgIndex;
   private int m_orgPosition;
   private int m_orgCountAt;
   private int m_orgWords;

   private int m_lineStart;

   /** Stops the compile: at the line being compiled, unless another position is given. */
   private class CompileError extends Exception {
      private static final long serialVersionUID = 1L;
      private int m_code;
      private int m_position;

      CompileError(int code) {
         this(code, m_lineStart);
      }

      CompileError(int code, int position) {
         m_code=code;
         m_position=position;
      }
   }

   public int getErrorCode() {
      return m_errorCode;
   }

   public int getErrorPosition() {
      return m_errorPosition;
   }

   public byte[] getObjectCode() {
      return m_objectCode;
   }

   public String getA20() {
      return m_a20;
   }

   public void compileSource(String source) {
      m_code=new byte[MAX_CODE_LENGTH];
      m_codeLength=0;
      m_orgIndex=-1;
      m_errorCode=0;
      m_errorPosition=0;
      m_objectCode=new byte[0];
      m_a20="";
      m_lineStart=0;
      try {
         while (m_lineStart<=source.length()) {
            int lineEnd=source.indexOf('\n', m_lineStart);
            if (lineEnd<0)
               lineEnd=source.length();
            compileLine(stripComment(source.substring(m_lineStart, lineEnd)).trim());
            m_lineStart=lineEnd+1;
         }
         closeBlock();
      }
      catch (CompileError e) {
         m_errorCode=e.m_code;
         m_errorPosition=e.m_position;
         return;
      }
      m_objectCode=Arrays.copyOf(m_code, m_codeLength);
      StringBuilder a20=new StringBuilder();
      for (int i=0; i<m_codeLength; i++) {
         if (i%16==0)
            a20.append(String.format("%06X:", DDS208.LADDER_CODE_START+i));
         a20.append(String.format(" %02X", m_code[i]));
         if (i%16==15 || i==m_codeLength-1)
            a20.append("\r\n");
      }
      m_a20=a20.toString();
   }

   /** Cuts the line at the first ';' that is not inside a DS string. */
   private static String stripComment(String line) {
      boolean inString=false;
      for (int i=0; i<line.length(); i++) {
         if (line.charAt(i)=='"')
            inString=!inString;
         else if (line.charAt(i)==';' && !inString)
            return line.substring(0, i);
      }
      return line;
   }

   private void compileLine(String line) throws CompileError {
      if (line.isEmpty())
         return;
      int split=0;
      while (split<line.length() && !Character.isWhitespace(line.charAt(split)))
         split++;
      String mnemonic=line.substring(0, split).toUpperCase();
      String rest=line.substring(split).trim();
      String[] operands=rest.isEmpty() ? new String[0] : rest.split(",", -1);
      for (int i=0; i<operands.length; i++)
         operands[i]=operands[i].trim();

      if (mnemonic.equals("DW")) {
         // The rows that "Embed binary data" writes end in ", ": that last empty item is skipped.
         int count=operands.length;
         if (count>1 && operands[count-1].isEmpty())
            count--;
         if (count==0)
            throw new CompileError(4);
         openBlock();
         for (int i=0; i<count; i++)
            addWord(parseNumber(operands[i], 65535));
         return;
      }
      if (mnemonic.equals("DS")) {
         if (rest.length()<2 || rest.charAt(0)!='"' || rest.charAt(rest.length()-1)!='"')
            throw new CompileError(4);
         openBlock();
         String text=rest.substring(1, rest.length()-1);
         if (text.isEmpty() || text.length()>255)
            throw new CompileError(7);
         // Two characters a word, high byte first, then a zero byte, padded to a whole word.
         for (int i=0; i<=text.length(); i+=2)
            addWord(((i<text.length() ? text.charAt(i)&255 : 0)<<8) | (i+1<text.length() ? text.charAt(i+1)&255 : 0));
         return;
      }

      closeBlock();
      int opcode=Arrays.asList(MNEMONICS_BY_OPCODE).indexOf(mnemonic)+1;
      if (opcode==7 || opcode==8) { // ANDLD, ORLD
         checkCount(operands, 0);
         emit(opcode, 1);
      }
      else if (opcode>0) {
         checkCount(operands, 1);
         String[] bit=operands[0].split("\\.", -1);
         if (bit.length!=2)
            throw new CompileError(bit.length==1 ? 5 : 4);
         Variable word=parseWord(bit[0]);
         int bitNumber=parseNumber(bit[1], 15);
         emit(opcode, 1);
         emit(word.getAddress(), 3);
         emit(bitNumber, 1);
      }
      else if (mnemonic.equals("TIM") || mnemonic.equals("CNT")) {
         checkCount(operands, 2);
         Variable counter=parseWord(operands[0]);
         if (counter.getType()!=VarType.TC)
            throw new CompileError(5);
         int preset=parseConstant(operands[1]);
         emit(mnemonic.equals("TIM") ? 0x0C : 0x0D, 1);
         emit(counter.getAddress(), 3);
         emit(preset, 2);
      }
      else if (mnemonic.equals("MOV")) {
         checkCount(operands, 2);
         if (operands[0].startsWith("#")) {
            int value=parseConstant(operands[0]);
            Variable destination=parseWord(operands[1]);
            emit(0x0F, 1);
            emit(value, 2);
            emit(destination.getAddress(), 3);
         }
         else {
            Variable source=parseWord(operands[0]);
            Variable destination=parseWord(operands[1]);
            emit(0x0E, 1);
            emit(source.getAddress(), 3);
            emit(destination.getAddress(), 3);
         }
      }
      else if (mnemonic.equals("ORG")) {
         checkCount(operands, 1);
         Variable start=parseWord(operands[0]);
         if (start.getType()!=VarType.DM)
            throw new CompileError(5);
         emit(0x10, 1);
         emit(start.getAddress(), 3);
         m_orgCountAt=m_codeLength;
         emit(0, 2);
         m_orgIndex=start.getIndex();
         m_orgWords=0;
         m_orgPosition=m_lineStart;
      }
      else throw new CompileError(4);
   }

   private void checkCount(String[] operands, int count) throws CompileError {
      if (operands.length!=count)
         throw new CompileError(4);
      for (String operand : operands)
         if (operand.isEmpty())
            throw new CompileError(4);
   }

   /** A plain decimal number 0..max. */
   private int parseNumber(String text, int max) throws CompileError {
      if (text.isEmpty())
         throw new CompileError(4);
      for (int i=0; i<text.length(); i++)
         if (!Character.isDigit(text.charAt(i)))
            throw new CompileError(4);
      int value= text.length()>9 ? -1 : Integer.parseInt(text);
      if (value<0 || value>max)
         throw new CompileError(3);
      return value;
   }

   private int parseConstant(String text) throws CompileError {
      if (!text.startsWith("#"))
         throw new CompileError(5);
      return parseNumber(text.substring(1), 65535);
   }

   /** An area and an index; a constant or a bit where a word is needed is of the wrong kind. */
   private Variable parseWord(String text) throws CompileError {
      if (text.startsWith("#") || text.contains("."))
         throw new CompileError(5);
      Variable variable;
      try {
         variable=Variable.fromString(text);
      }
      catch (NumberFormatException e) {
         throw new CompileError(4);
      }
      if (variable==null)
         throw new CompileError(5);
      if (!variable.isInLimits())
         throw new CompileError(3);
      return variable;
   }

   private void openBlock() throws CompileError {
      if (m_orgIndex<0)
         throw new CompileError(4);
   }

   private void addWord(int word) throws CompileError {
      if (m_orgIndex+m_orgWords>3999)
         throw new CompileError(1);
      emit(word, 2);
      m_orgWords++;
   }

   /** Ends the open data block, if any, writing its word count after its address. */
   private void closeBlock() throws CompileError {
      if (m_orgIndex<0)
         return;
      if (m_orgWords==0)
         throw new CompileError(6, m_orgPosition);
      m_code[m_orgCountAt]=(byte)(m_orgWords>>8);
      m_code[m_orgCountAt+1]=(byte)m_orgWords;
      m_orgIndex=-1;
   }

   /** Appends value as size bytes, high byte first. */
   private void emit(int value, int size) throws CompileError {
      if (m_codeLength+size>MAX_CODE_LENGTH)
         throw new CompileError(2);
      for (int i=size-1; i>=0; i--)
         m_code[m_codeLength++]=(byte)(value>>(8*i));
   }
}
