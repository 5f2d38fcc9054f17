/*
 * Holds the two child expressions of a two-operand expression and gives subclasses an equality in
 * which the children are unordered, so only objects of the same concrete class can match.
 */
package com.db4o.nativequery.expr;

public abstract class BinaryExpression implements Expression {

	protected Expression _left;
	protected Expression _right;

	public BinaryExpression(Expression left_, Expression right_) {

		_left = left_;
		_right = right_;
	}

	public Expression left() {
		return _left;
	}

	public Expression right() {
		return _right;
	}

	@Override
	public boolean equals(Object other) {

		boolean result;

		if (this == other) {
			result = true;
		} else if (other == null || (getClass() != other.getClass())) {
			result = false;
		} else {
			BinaryExpression casted = (BinaryExpression) other;
			// Operands match in either order, so left a with right b equals left b with right a.
			result = (_left.equals(casted._left) && _right.equals(casted._right))
					|| (_left.equals(casted._right) && _right.equals(casted._left));
		}

		return result;
	}

	@Override
	public int hashCode() {

		// A sum does not depend on order, so both orders that equals accepts get the same hash.
		return _left.hashCode() + _right.hashCode();
	}
}
