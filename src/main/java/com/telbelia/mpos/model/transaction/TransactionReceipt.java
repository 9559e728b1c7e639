/*
 * Persists one receipt of a transaction (type, logo, header, body text, footer) and turns it into
 * lines for display or printing. getFullText joins header, text and footer; getLines appends a GPS
 * line taken from the linked transaction and, for printable types, indents every line toward the
 * centre of the paper. A Parcel carries the transaction only by its id. writeToParcel stores the
 * Transaction in a static SparseArray under that id, so the parcel constructor can take it from
 * there, falling back to a database lookup. Sorting puts cash receipts first.
 */
package com.telbelia.mpos.model.transaction;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.telbelia.cloud.merchantportal.Objects;
import com.telbelia.mpos.app.SmartPosApp;
import com.telbelia.mpos.database.TransactionProvider;
import com.telbelia.mpos.helpers.AppPreferences;
import com.telbelia.mpos.model.ReceiptTypeEnum;
import com.telbelia.mpos.model.receipt.ReceiptLogo;
import com.telbelia.mpos.printing.Manufacturer;
import com.telbelia.mpos.util.StringUtils;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import securetrading.mpos.trust.R;

@DatabaseTable(tableName = "transaction_receipt")
public class TransactionReceipt implements Parcelable, Comparable<TransactionReceipt> {

    /**
     * Shared by all instances: filled by writeToParcel and read by the parcel constructor, keyed
     * by transaction id.
     */
    private static final SparseArray<Transaction> transactionCache = new SparseArray<>();
    /**
     * Read once when the class loads; it is the fallback width limit in isTooLong for printers
     * other than the two named ones.
     */
    private static final int maxCharsPerLine = SmartPosApp.getContext().getResources().getInteger(R.integer.max_characters_per_line_at_receipt);

    @DatabaseField(columnName = "id", generatedId = true)
    private int id;

    /**
     * Holds a ReceiptTypeEnum value as a plain int; getReceiptType converts it back.
     */
    @DatabaseField(columnName = "type")
    private int type;

    @DatabaseField(columnName = "logo", foreign = true, foreignAutoRefresh = true)
    private ReceiptLogo logo;

    @DatabaseField(columnName = "transaction_id", foreign = true, foreignAutoRefresh = true)
    private Transaction transaction;

    @DatabaseField(columnName = "header")
    private String header;

    @DatabaseField(columnName = "text")
    private String text;

    @DatabaseField(columnName = "footer")
    private String footer;

    public TransactionReceipt() {
    }

    /**
     * Fields must be read in exactly the order writeToParcel wrote them.
     */
    private TransactionReceipt(Parcel in) {
        this.id = in.readInt();
        this.type = in.readInt();
        this.header = in.readString();
        this.text = in.readString();
        this.footer = in.readString();
        this.logo = in.readParcelable(ReceiptLogo.class.getClassLoader());
        int transId = in.readInt();
        // A negative id is the -1 marker written when the receipt had no transaction, so
        // transaction stays null.
        if (transId >= 0) {
            transaction = transactionCache.get(transId);
            if (transaction == null) {
                // Cache miss, e.g. when nothing in this process wrote the parcel, so the
                // transaction is loaded from the database by id.
                transaction = new TransactionProvider(SmartPosApp.getContext()).findById(transId);
            }
        }
    }

    private String centerText(String text, Resources resources) {
        // Half the difference between the full line width and the terminal receipt width; with
        // widths 48 and 32 each line gets 8 leading spaces. The first must not be smaller than the
        // second, or the char array size below is negative.
        int extraSpacing = (resources.getInteger(R.integer.max_characters_per_line_at_receipt) -
                resources.getInteger(R.integer.terminal_receipt_width)) / 2;

        // A new char array is filled with '\0', so replacing it yields extraSpacing spaces.
        String blanks = new String(new char[extraSpacing]).replace('\0', ' ');

        String buf = "";
        // Each line gets the same indent, and lines are rejoined with "\n" without a trailing
        // newline.
        for (String line : StringUtils.splitLines(text)) {
            if (buf.length() > 0)
                buf += "\n";
            buf += blanks + line;
        }

        return buf;
    }

    private boolean isPrintableType(int type) {
        // Cash and signature receipts keep their text as is; every other type counts as printable
        // and gets centred.
        ReceiptTypeEnum receipt = ReceiptTypeEnum.fromValue(type);
        switch (receipt) {
            case CASH_RECEIPT:
            case SIGNATURE:
                return false;
            default:
                return true;
        }
    }

    public int getType() {
        return type;
    }

    /**
     * Only the cash flag matters: a cash receipt sorts before a non-cash one, and any two of the
     * same kind compare equal. [card, cash] therefore sorts to [cash, card], while equal pairs
     * keep their order under a stable sort.
     */
    public int compareByType(TransactionReceipt transactionReceipt) {
        boolean thisCash = getType() == ReceiptTypeEnum.CASH_RECEIPT.getValue();
        boolean otherCash = transactionReceipt.getType() == ReceiptTypeEnum.CASH_RECEIPT.getValue();
        if (thisCash && !otherCash)
            return -1;
        if (otherCash && !thisCash)
            return 1;
        return 0;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLogo(ReceiptLogo logo) {
        this.logo = logo;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String[] getLines(Context context) {
        return getLines(context, isPrintableType(getType()));
    }

    /**
     * Order matters: the GPS line is added before centring so it gets the same indent, and an
     * empty result gives an empty array instead of one blank line.
     */
    public String[] getLines(Context context, boolean isPrintable) {
        String text = getFullText();

        TransactionLocation location = getLocation();
        if (location != null)
            text += "\n\n" + location.toGpsString("");

        if (isPrintable)
            text = centerText(text, context.getResources());

        return StringUtils.isEmpty(text) ? new String[]{} : text.split("\n");
    }

    public ReceiptTypeEnum getReceiptType() {
        return ReceiptTypeEnum.fromValue(type);
    }

    public String getFullText() {
        String fullText = "";
        // A header line and its newline are added only when the header is non-empty after
        // toStringSafe.
        String headerStr = StringUtils.toStringSafe(header, false);

        if (!headerStr.isEmpty())
            fullText = headerStr + "\n";

        // String concatenation turns a null text into the word "null".
        fullText += text;

        if (!StringUtils.isEmpty(footer))
            fullText += "\n" + footer;

        return fullText;
    }

    /**
     * The natural order is the cash-first ordering alone, with no tie-break on other fields.
     */
    public int compareTo(TransactionReceipt o) {
        return compareByType(o);
    }

    public String getHeader() {
        return header;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFooter() {
        return footer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionReceipt that = (TransactionReceipt) o;

        // All plain fields must match; the linked transaction is compared only by its id below,
        // not field by field.
        if (id != that.id) return false;
        if (type != that.type) return false;
        if (logo != null ? !logo.equals(that.logo) : that.logo != null) return false;
        if (header != null ? !header.equals(that.header) : that.header != null) return false;
        if (text != null ? !text.equals(that.text) : that.text != null) return false;
        if (footer != null ? !footer.equals(that.footer) : that.footer != null)
            return false;

        // Both without a transaction counts as equal; exactly one missing counts as different;
        // otherwise both ids decide, and two null ids count as equal.
        if (transaction == null && that.transaction == null)
            return true;
        else if ((transaction == null && that.transaction != null) || (transaction != null && that.transaction == null))
            return false;
        else {
            Integer thisId = transaction == null ? null : transaction.getId();
            Integer thatId = that.transaction == null ? null : that.transaction.getId();
            if (thisId == null)
                return thatId == null;
            else
                return thisId.equals(thatId);
        }
    }

    public ReceiptLogo getLogo() {
        return logo;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * The limit depends on the configured printer: 24 for VEGA_3000, 41 for MIURA, otherwise the
     * configured characters per line. It is compared with the widest line from getLineCount.
     */
    public boolean isTooLong() {
        String text = getFullText();
        if (text == null)
            return false;

        if (AppPreferences.getInstance().getPrinterManufacturer() == Manufacturer.VEGA_3000)
            return getLineCount() > 24;

        else if (AppPreferences.getInstance().getPrinterManufacturer() == Manufacturer.MIURA)
            return getLineCount() > 41;

        else
            return getLineCount() > maxCharsPerLine;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, header, text, footer, logo, transaction);
    }

    public int getLineCount() {
        // Returns the character width of the widest line of the full text, not the number of
        // lines; lines "AB" and "ABCD" give 4.
        return StringUtils.longest(StringUtils.splitLines(getFullText())).length();
    }

    public TransactionLocation getLocation() {
        // No transaction means no location, so getLines adds no GPS line.
        if (getTransaction() == null)
            return null;

        return getTransaction().getTransactionLocation();
    }

    public String getText() {
        return text;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the parcel constructor.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(header);
        dest.writeString(text);
        dest.writeString(footer);
        dest.writeParcelable(logo, flags);
        // -1 marks "no transaction". The object itself goes into the static cache so a reader in
        // the same process need not query the database.
        dest.writeInt(transaction == null ? -1 : transaction.getId());
        if (transaction != null) {
            transactionCache.put(transaction.getId(), transaction);
        }
    }

    public static final Parcelable.Creator<TransactionReceipt> CREATOR = new Parcelable.Creator<TransactionReceipt>() {

        @Override
        public TransactionReceipt createFromParcel(Parcel source) {
            return new TransactionReceipt(source);
        }

        @Override
        public TransactionReceipt[] newArray(int size) {
            return new TransactionReceipt[size];
        }
    };
}
