/*
 * Builds and parses compact identifiers made of a two-character type/subtype prefix and three
 * base-36 numbers (instance id, epoch, serial number), joined by "-". Newly built IDs take their
 * serial number from a counter shared by every instance in the JVM, and toString encodes and
 * caches the text on first use. IDs built from a string decode every field from it and keep that
 * string as their text form. Equality and hashing use only the five numeric fields, never the
 * cached string.
 */
package net.evlebex.commons.data.utils;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public class AbstractID {
  private static final String SEPARATOR = "-";
  private static final String SYMBOL_RANGE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
  private String encodedString = null;
  private int typeCode = 0;
  private int subTypeCode = 0;
  private long instanceId = 0;
  private long serialNumber = 0;
  private long epoch = 0;
  /**
   * Shared by all instances and subclasses, starting at 1, so serial numbers are unique within one
   * run until the counter wraps.
   */
  private static AtomicLong counter = new AtomicLong(1L);

  protected AbstractID(String encodedString) {
    this.encodedString = encodedString;
    decode(encodedString);
  }

  protected AbstractID(int typeCode, int subTypeCode, long instanceId) {
    this(typeCode, subTypeCode, instanceId, System.currentTimeMillis());
  }

  protected AbstractID(int typeCode, int subTypeCode, long instanceId, long epoch) {
    this.typeCode = typeCode;
    this.subTypeCode = subTypeCode;
    // Non-positive instance ids become 1, so encode only ever sees a positive value here.
    this.instanceId = instanceId > 0 ? instanceId : 1L;
    this.epoch = epoch > 0 ? epoch : System.currentTimeMillis();
    this.serialNumber = generateSerialNumber();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof AbstractID)) {
      return false;
    }
    AbstractID castObj = (AbstractID)obj;
    return typeCode == castObj.typeCode && subTypeCode == castObj.subTypeCode
        && serialNumber == castObj.serialNumber && instanceId == castObj.instanceId
        && epoch == castObj.epoch;
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeCode, subTypeCode, serialNumber, instanceId, epoch);
  }

  @Override
  public String toString() {
    if (this.encodedString == null) {
      StringBuilder builder = new StringBuilder();
      // Each code is written as a single char, so only values that fit in 16 bits survive a round
      // trip; for example, typeCode 65 becomes 'A' and decodes back to 65.
      builder.append((char)typeCode);
      builder.append((char)subTypeCode);
      builder.append(SEPARATOR);
      builder.append(encode(instanceId, SYMBOL_RANGE));
      builder.append(SEPARATOR);
      builder.append(encode(epoch, SYMBOL_RANGE));
      builder.append(SEPARATOR);
      builder.append(encode(serialNumber, SYMBOL_RANGE));
      encodedString = builder.toString();
    }
    return encodedString;
  }

  public int getTypeCode() {
    return typeCode;
  }

  public int getSubTypeCode() {
    return subTypeCode;
  }

  public long getInstanceId() {
    return instanceId;
  }

  public long getEpoch() {
    return epoch;
  }

  public long getSerialNumber() {
    return serialNumber;
  }

  private void decode(String encoded) {
    // Expects exactly four parts, with the two-character prefix first; a string with fewer parts
    // or a shorter prefix throws an index exception.
    String[] partArray = encoded.split(SEPARATOR);
    typeCode = partArray[0].charAt(0);
    subTypeCode = partArray[0].charAt(1);
    instanceId = decode(partArray[1], SYMBOL_RANGE);
    epoch = decode(partArray[2], SYMBOL_RANGE);
    serialNumber = decode(partArray[3], SYMBOL_RANGE);
  }

  private long decode(String encodedValue, String symbols) {
    int symbolsLength = symbols.length();
    long num = 0;
    for (char ch : encodedValue.toCharArray())
    {
      // Accumulates digits most-significant first, for example "1Z" gives 1*36 + 35 = 71; a
      // character outside the symbol range adds -1.
      num = num * symbolsLength + symbols.indexOf(ch);
    }
    return num;
  }

  private String encode(long value, String symbols) {
    // Zero yields "0", which decode maps back to 0 because '0' is the first symbol.
    if (value == 0) {
      return Long.toString(value);
    }

    int symbolsLength = symbols.length();
    long tempValue = value;
    StringBuilder builder = new StringBuilder();
    // Emits digits least-significant first and then reverses them, for example 71 gives 'Z' (71 %
    // 36 = 35), then '1' (71 / 36 = 1), so the result is "1Z".
    while (tempValue != 0) {
      builder.append(symbols.charAt((int)(tempValue % symbolsLength)));
      tempValue /= symbolsLength;
    }

    return builder.reverse().toString();
  }

  private long generateSerialNumber() {
    // Shared counter; restarts from 1 once Long.MAX_VALUE is reached
    long value;
    // The lock keeps another thread from taking a value between the increment and the reset check.
    synchronized (counter) {
      value = counter.getAndIncrement();
      if (value >= Long.MAX_VALUE) {
        counter.set(1L);
      }
    }
    return value;
  }
}
