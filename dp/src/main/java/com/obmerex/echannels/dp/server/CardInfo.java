/*
 * Holds a card's number, its string of cell values, issue and use details, a state and layout
 * settings, and renders the card as plain text, as an HTML table or as a delimited file line. Each
 * renderer cuts cardString into cells of unit characters and puts columnNum cells on a row. Column
 * and row labels are either 1-based numbers or single characters of idxStr: the first columnNum
 * characters label the columns and each later character labels one row.
 */
package com.obmerex.echannels.dp.server;

/**
 * <p>Title: 卡片信息</p>
 */
public class CardInfo {
    public String   cardNo;
    /**
     * The empty default lets toFileStr and toFileStr1 return just "\n" for a card with no cells
     * instead of throwing.
     */
    public String   cardString = "";
    public String   generateDateTime;
    public String   usedDateTime;
    public String   genTeller;
    public String   usedTeller;
    public int      cardState;

    //卡片类型
    public boolean arrayCard = true;  //是否表格卡
    public int     cardLength = 80;   // 卡片长度
    public int     columnNum = 10;    // 列数
    /**
     * Characters per cell; with the defaults a row holds 10 × 2 = 20 characters of cardString.
     */
    public int     unit = 2;          // 卡片单位
    //列标题与行标题的显示字符，为空时使用数字序号
    public String idxStr;

    /**
     * Writes the card number, then either a labelled grid or the raw string, then the state; the
     * header lines end in "\r\n" except the one after "CardString:", which ends in "\n".
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CardNo: ");
        buffer.append(this.cardNo);
        buffer.append("\r\n");
        buffer.append("CardString: ");
        buffer.append("\n");
        if (this.arrayCard == true) {
            buffer.append("   ");
            for (int i=1; i<=this.columnNum; i++) {
                String ch = String.valueOf(i);
                if (this.idxStr != null) {
                    // Column label i comes from character i-1 of idxStr, so idxStr needs at least
                    // columnNum characters.
                    ch = this.idxStr.substring(i-1, i);
                }
                buffer.append(ch);
                buffer.append("  ");
            }
            buffer.append("\r\n");
            int len = this.cardString.length();
            int count = 0;
            // The do-while always builds one row, so cardString must hold at least unit characters
            // or substring throws. It goes on while at least unit characters remain, as in
            // toHTMLString.
            do {
                // count is a character offset into cardString, so the row number is count divided
                // by the row width in characters; with the defaults count 40 gives row 2, labelled
                // "3".
                int lineIdx = count/(this.columnNum * this.unit);
                String ch = String.valueOf(lineIdx+1);
                if (this.idxStr != null) {
                    // Row labels follow the column labels in idxStr: with 10 columns row 0 uses
                    // character 10, so idxStr needs columnNum plus the number of rows characters.
                    ch = this.idxStr.substring(this.columnNum + lineIdx, this.columnNum + lineIdx+1);
                }
                buffer.append(ch);
                buffer.append("  ");
                for (int i=0; i<this.columnNum; i++) {
                    String subStr = this.cardString.substring(count, count + this.unit);
                    buffer.append(subStr);
                    buffer.append(" ");
                    count += this.unit;
                    // Stops once fewer than unit characters remain, so a short tail is never
                    // shown: with length 81 and unit 2 the last cell is 78–79, count becomes 80 >
                    // 79 and character 80 is dropped.
                    if ( count > len-this.unit ) {
                        break;
                    }
                }
                buffer.append("\r\n");
            } while  (count <= len-this.unit);
        }else {
            buffer.append(this.cardString);
            buffer.append("\r\n");
        }
        buffer.append("cardState: ");
        buffer.append(this.cardState);
        buffer.append("\r\n");
        return buffer.toString();
    }

    /**
     * Uses the same cutting and labelling as toString, but as table rows with coloured header
     * cells and a shade that alternates from row to row.
     */
    public String toHTMLString(){
        StringBuffer buffer = new StringBuffer("<table>");
        buffer.append("<tr><td colspan=\"8\" align=\"left\">");
        buffer.append("CardNo: ");
        buffer.append(this.cardNo);
        buffer.append("</td></tr>\n");
        buffer.append("<tr bgcolor=\"#FFCC33\"><th width=\"30\"></th>");
        for (int i=1; i<=this.columnNum; i++) {
            buffer.append("<th width=\"30\">");
            String ch = String.valueOf(i);
            if (this.idxStr != null) {
                ch = this.idxStr.substring(i-1, i);
            }
            buffer.append(ch);
            buffer.append("</th>");
        }
        buffer.append("</tr>\n");
        int len = this.cardString.length();
        int count = 0;
        // line only drives the shading; the row label still comes from lineIdx.
        int line=0;
        do {
          	buffer.append("<tr><th  bgcolor=\"#FF9999\">");
            int lineIdx = count/(this.columnNum * this.unit);
            String ch = String.valueOf(lineIdx+1);
            if (this.idxStr != null) {
                ch = this.idxStr.substring(this.columnNum + lineIdx, this.columnNum + lineIdx+1);
            }
            buffer.append(ch);
            buffer.append("</th>");
            for (int i=0; i<this.columnNum; i++) {
            	// Even rows get the darker grey and odd rows the lighter one.
            	if(line%2==0)
        		{
        			buffer.append("<td  bgcolor=\"#999999\">");
        		}
            	else
            	{
            		buffer.append("<td  bgcolor=\"#CCCCCC\">");
            	}
                String subStr = this.cardString.substring(count, count + this.unit);
                buffer.append(subStr);
                buffer.append("</td>");
                count += this.unit;
                if ( count > len-this.unit ) {
                    break;
                }
            }
            line++;
            buffer.append("</tr>\n");
        } while  (count <= len-this.unit);
        // The footer spans a fixed 8 columns, whatever columnNum is.
        buffer.append("<tr><td colspan=\"8\">");
        buffer.append("cardState: ");
        buffer.append(this.cardState);
        buffer.append("</td></tr>\n</table>");
        return buffer.toString();
    }

    
    /**
     * Same table as toHTMLString with no colours and a plain td as the corner cell.
     */
    public String toHTMLString1() {
        StringBuffer buffer = new StringBuffer("<table>");
        buffer.append("<tr><td colspan=\"8\" align=\"left\">");
        buffer.append("CardNo: ");
        buffer.append(this.cardNo);
        buffer.append("</td></tr>\n");
        buffer.append("<tr><td width=\"30\"></td>");
        for (int i=1; i<=this.columnNum; i++) {
            buffer.append("<th width=\"30\">");
            String ch = String.valueOf(i);
            if (this.idxStr != null) {
                ch = this.idxStr.substring(i-1, i);
            }
            buffer.append(ch);
            buffer.append("</th>");
        }
        buffer.append("</tr>\n");
        int len = this.cardString.length();
        int count = 0;
        do {
            buffer.append("<tr><th>");
            int lineIdx = count/(this.columnNum * this.unit);
            String ch = String.valueOf(lineIdx+1);
            if (this.idxStr != null) {
                ch = this.idxStr.substring(this.columnNum + lineIdx, this.columnNum + lineIdx+1);
            }
            buffer.append(ch);
            buffer.append("</th>");
            for (int i=0; i<this.columnNum; i++) {
                buffer.append("<td>");
                String subStr = this.cardString.substring(count, count + this.unit);
                buffer.append(subStr);
                buffer.append("</td>");
                count += this.unit;
                if ( count > len-this.unit ) {
                    break;
                }
            }
            buffer.append("</tr>\n");
        } while  (count <= len-this.unit);
        buffer.append("<tr><td colspan=\"8\">");
        buffer.append("cardState: ");
        buffer.append(this.cardState);
        buffer.append("</td></tr>\n</table>");
        return buffer.toString();
    }

    /**
     * 每个字符后追加分隔符
     */
    public String toFileStr(char delim) {
        // Every character is followed by delim, the last one included: "AB" with ',' gives
        // "A,B,\n".
        StringBuffer buf = new StringBuffer();
        for (int k=0; k<cardString.length(); k++) {
            buf.append(cardString.charAt(k));
            buf.append(delim);
        }
        buf.append("\n");
        return buf.toString();
    }
    /**每两个字符为一组，组后追加分隔符*/
    public String toFileStr1(char delim) {
        StringBuffer buf = new StringBuffer();
        // Integer division drops a trailing single character: "ABC" with ',' gives "AB,\n".
        for (int k=0; k<cardString.length()/2; k++) {
            buf.append(cardString.charAt(2*k)).append(cardString.charAt(2*k+1)).append(delim);
        }
        buf.append("\n");
        return buf.toString();
    }

}
