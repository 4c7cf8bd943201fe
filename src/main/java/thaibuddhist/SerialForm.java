package thaibuddhist;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.threeten.bp.LocalDate;

/**
 * The serialized form of ThaiBuddhistDate (type 7) in place of threetenbp's chrono Ser, which
 * that library keeps package-private: the type byte, then the date's writeExternal fields.
 */
final class SerialForm implements Externalizable {

    private static final long serialVersionUID = 7857518227608961174L;

    private byte type;
    private Object object;

    public SerialForm() {
    }

    SerialForm(byte type, Object object) {
        this.type = type;
        this.object = object;
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(type);
        ((ThaiBuddhistDate) object).writeExternal(out);
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        type = in.readByte();
        object = new ThaiBuddhistDate(LocalDate.from(ThaiBuddhistDate.read(in)));
    }

    private Object readResolve() {
        return object;
    }
}
