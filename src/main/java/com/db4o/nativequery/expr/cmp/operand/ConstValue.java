/*
 * Wraps a literal value, which may be null, as a comparison operand. The setter can replace the
 * value, so equality and hash code follow whatever value it holds at the time.
 */
package com.db4o.nativequery.expr.cmp.operand;

public class ConstValue implements ComparisonOperand {

	private Object _value;

	public ConstValue(Object value) {
		_value = value;
	}

	public Object value() {
		return _value;
	}

	public void value(Object value_) {
		_value = value_;
	}

	@Override
	public String toString() {

		// Strings print in double quotes, so abc prints as "abc", and a null value prints as the
		// word null.
		return _value == null ? "null" : (_value instanceof String) ? "\"" + _value + "\"" : _value.toString();
	}

	@Override
	public boolean equals(Object other) {

		boolean result;

		if (this == other) {
			result = true;
		} else if (other == null || (getClass() != other.getClass())) {
			result = false;
		} else {
			Object otherValue = ((ConstValue) other)._value;
			// Same reference, including both null, is equal; exactly one null is unequal;
			// otherwise the value's own equals decides.
			result = (otherValue == _value) ? true : ((otherValue == null || _value == null) ? false : _value
					.equals(otherValue));
		}
		return result;
	}

	@Override
	public int hashCode() {

		// A null value hashes to 0, consistent with two null constants being equal.
		return _value == null ? 0 : _value.hashCode();
	}

	@Override
	public void accept(ComparisonOperandVisitor visitor) {
		visitor.visit(this);
	}
}
