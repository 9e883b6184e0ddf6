/*
 * Builds HTML tables in which chosen cells of a card grid become password inputs, and the matching
 * query string of cell values. cardIdx is a run of two-digit cell numbers parsed by
 * stringToIntegerArray; a cell whose number is at position k of cardIdx gets an input named
 * passField<k>, and getUserInputParam emits passField<k> in the same order, so the two stay
 * paired. The static fields are shared by every instance and must be set before the overloads that
 * read them are called; a columnNum of 0 makes the row-label division throw ArithmeticException.
 */
package com.obmerex.echannels.dp.server;

/**
 * <p>Title: 卡片工具类</p>
 * <p>Description: 提供卡片界面输出函数</p>
 */
public class DynamicCardBean {
    /**
     * Number of cells, not characters: the table loops stop when the cell counter reaches it.
     */
    public static int cardLen;
    public static int lenPerUnit;
    public static int columnNum;

    /**
     * Uses the static layout with numeric labels and fills each input's value with that cell's
     * characters from cardString.
     */
    public String getUserInputTable(String cardIdx, String cardString, String idxStr, String classId) {
        StringBuffer buffer = new StringBuffer();
        // "0312" becomes {3, 12}; an odd final character is ignored.
        int[] idxs = stringToIntegerArray(cardIdx, 2);
        buffer.append("<table class=\"");
        buffer.append(classId);
        buffer.append("\">\n");
        buffer.append("<tr bgcolor=\"#FFCC33\">");
        buffer.append("<td></td>");
        for (int i=1; i<=DynamicCardBean.columnNum; i++) {
            buffer.append("<th>");
            buffer.append( String.valueOf(i) );
            buffer.append("</th>");
        }
        buffer.append("</tr>\r\n");
        int count=0;
        int line=0;
        do {
            buffer.append("<tr> <th width=\"30\" bgcolor=\"#FF9999\">");
            // Here count is a cell index, not a character offset, so the row is count / columnNum.
            buffer.append( String.valueOf(count/DynamicCardBean.columnNum + 1) );
            buffer.append("</th>");
            for (int i=0; i<DynamicCardBean.columnNum; i++) {
                boolean isInput = false;
                int k=0;
                // Linear search for the first matching position; if a cell number appears twice in
                // cardIdx, only the first position's name is used for it.
                for (; k<idxs.length; k++) {
                    if (idxs[k] == count ) {
                        isInput = true;
                        break;
                    }
                }
                if (isInput==true) {
                	if(line%2==0)
            		{
            			buffer.append("<td  bgcolor=\"#999999\" width=30 >");
            		}
                	else
                	{
                		buffer.append("<td  bgcolor=\"#CCCCCC\" width=30 >");
                	}
                    buffer.append( "<input type=\"password\" name=\"passField" );
                    buffer.append( String.valueOf(k) );
                    buffer.append( "\" size=\"" );
                    buffer.append( String.valueOf(DynamicCardBean.lenPerUnit) );
                    buffer.append( "\" maxlength=\"" );
                    buffer.append( String.valueOf(DynamicCardBean.lenPerUnit) );
                    buffer.append( "\" value=\"" );
                    // Cell n covers characters n*lenPerUnit up to (n+1)*lenPerUnit; with
                    // lenPerUnit 2, cell 12 is characters 24–25.
                    buffer.append( cardString.substring(count*DynamicCardBean.lenPerUnit, count*DynamicCardBean.lenPerUnit + DynamicCardBean.lenPerUnit) );
                    buffer.append( "\"/></td>" );
                }
                else  {
                	if(line%2==0)
            		{
            			buffer.append("<td  bgcolor=\"#999999\" width=30 ></td>");
            		}
                	else
                	{
                		buffer.append("<td  bgcolor=\"#CCCCCC\" width=30 ></td>");
                	}
                }
                count++;
            }
            line++;
            buffer.append("</tr>\n");
        }while (count<DynamicCardBean.cardLen);
        return buffer.toString();
    }

    /**
     * Returns "passField0=..&passField1=.." in cardIdx order, or "" when cardIdx has fewer than
     * two characters; with cardIdx "0312" and lenPerUnit 2 the values are characters 6–7 and 24–25
     * of cardInfo.
     */
    public String getUserInputParam(String cardIdx, String cardInfo) {
        String retStr = "";
        int[] idxs = stringToIntegerArray(cardIdx, 2);
        int k=0;
        for (; k<idxs.length; k++) {
            if ( k==0 ) {
                // The first pair has no leading "&".
                retStr = new StringBuffer("passField").append(k).
                                append("=").append(cardInfo.substring(idxs[k]*DynamicCardBean.lenPerUnit, idxs[k]*DynamicCardBean.lenPerUnit + DynamicCardBean.lenPerUnit)).toString();
            }
            else {
                retStr = new StringBuffer(retStr).append("&passField").append(k)
                                        .append("=").append(cardInfo.substring(idxs[k]*DynamicCardBean.lenPerUnit, idxs[k]*DynamicCardBean.lenPerUnit+ DynamicCardBean.lenPerUnit)).toString();
            }
        }
        return retStr;
    }

    /**
     * Delegates with the static layout and the caller's labels.
     */
    public String getUserInputTable(String cardIdx, String idxStr, String classId) {
        return getUserInputTable(cardIdx, DynamicCardBean.cardLen, DynamicCardBean.columnNum, DynamicCardBean.lenPerUnit, idxStr, classId);
    }

    /**
     * Passes a null idxStr, so all labels are numbers.
     */
    public String getUserInputTable(String cardIdx, String classId) {
        return getUserInputTable(cardIdx, DynamicCardBean.cardLen, DynamicCardBean.columnNum, DynamicCardBean.lenPerUnit, null, classId);
    }

    /**
     * Same layout as the first overload but with parameters in place of the static fields; its
     * inputs carry no value, so they start empty, and the labels follow the idxStr scheme of
     * CardInfo.
     */
    public String getUserInputTable(String cardIdx, int len, int columnNum, int unit, String idxStr, String classId) {
        StringBuffer buffer = new StringBuffer();
        int[] idxs = stringToIntegerArray(cardIdx, 2);
        buffer.append("<table class=\"");
        buffer.append(classId);
        buffer.append("\">\n");
        buffer.append("<tr bgcolor=\"#FFCC33\">");
        buffer.append("<td></td>");
        for (int i=1; i<=columnNum; i++) {
            buffer.append("<th>");
            String ch = String.valueOf(i);
            if (idxStr != null) {
                ch = idxStr.substring(i-1, i);
            }
            buffer.append(ch);
            buffer.append("</th>");
        }
        buffer.append("</tr>\r\n");
        int count=0;
        int line=0;
        do {
            buffer.append("<tr> <th width=\"30\" bgcolor=\"#FF9999\">");
            int lineIdx = count/columnNum;
            String ch = String.valueOf(lineIdx+1);
            if (idxStr != null) {
                // Row labels start after the columnNum column labels in idxStr.
                ch = idxStr.substring(columnNum + lineIdx, columnNum + lineIdx+1);
            }
            buffer.append(ch);
            buffer.append("</th>");
            for (int i=0; i<columnNum; i++) {
                boolean isInput = false;
                int k=0;
                for (; k<idxs.length; k++) {
                    if (idxs[k] == count ) {
                        isInput = true;
                        break;
                    }
                }
                if (isInput==true) {
                	if(line%2==0)
            		{
            			buffer.append("<td  bgcolor=\"#999999\" width=30 >");
            		}
                	else
                	{
                		buffer.append("<td  bgcolor=\"#CCCCCC\" width=30 >");
                	}
                    buffer.append( "<input type=\"password\" name=\"passField" );
                    buffer.append( String.valueOf(k) );
                    buffer.append( "\" size=\"" );
                    buffer.append( String.valueOf(unit) );
                    buffer.append( "\" maxlength=\"" );
                    buffer.append( String.valueOf(unit) );
                    buffer.append( "\"/>" );
                    buffer.append( " </td>" );
                }
                else  {
                	if(line%2==0)
            		{
            			buffer.append("<td  bgcolor=\"#999999\" width=30 ></td>");
            		}
                	else
                	{
                		buffer.append("<td  bgcolor=\"#CCCCCC\" width=30 ></td>");
                	}
                }
                count++;
            }
            line++;
            buffer.append("</tr>\n");
        }while (count<len);

        return buffer.toString();
    }

    //按固定宽度切分字符串并逐段解析为整数
    private int[] stringToIntegerArray(String src, int unit) {
        // Cuts src into unit-wide chunks and parses each; a non-numeric chunk throws
        // NumberFormatException and a null src throws NullPointerException.
        int[] buf = new int[src.length()/unit];
        for (int i=0; i<src.length()/unit; i++) {
            String subString = src.substring(i*unit, i*unit+unit);
            buf[i] = Integer.parseInt(subString);
        }
        return buf;
    }

}
