/*
 * Represents an arithmetic operation on two comparison operands, and is itself an operand, so such
 * expressions can nest. Unlike BinaryExpression, equality here keeps operand order and also
 * compares the operator, and visitors reach it through accept.
 */
package com.db4o.nativequery.expr.cmp.operand;

import com.db4o.nativequery.expr.cmp.ArithmeticOperator;

public class ArithmeticExpression implements ComparisonOperand {

	private ArithmeticOperator _op;
	private ComparisonOperand _left;
	private ComparisonOperand _right;

	public ArithmeticExpression(ComparisonOperand left_, ComparisonOperand right_, ArithmeticOperator op_) {
		_op = op_;
		_left = left_;
		_right = right_;
	}

	public ComparisonOperand left() {
		return _left;
	}

	public ComparisonOperand right() {
		return _right;
	}

	public ArithmeticOperator op() {
		return _op;
	}

	@Override
	public String toString() {

		// Puts operands and operator inside parentheses with no separators between them.
		return "(" + _left + _op + _right + ")";
	}

	@Override
	public boolean equals(Object obj) {

		boolean result;

		if (this == obj) {
			result = true;
		} else if (obj == null || obj.getClass() != getClass()) {
			result = false;
		} else {
			ArithmeticExpression casted = (ArithmeticExpression) obj;
			// Order matters, so a minus b and b minus a are not equal.
			result = _left.equals(casted._left) && _right.equals(casted._right) && _op.equals(casted._op);
		}

		return result;
	}

	@Override
	public int hashCode() {

		// Multiplies the left hash by the right and operator hashes, each offset by 29; for
		// example left 2, right 3, operator 1 gives 2 * 32 * 30 = 1920.
		int hc = _left.hashCode();
		hc *= _right.hashCode() + 29;
		return hc * (_op.hashCode() + 29);
	}

	@Override
	public void accept(ComparisonOperandVisitor visitor) {

		// Double dispatch: the visitor's overload for ArithmeticExpression is chosen here.
		visitor.visit(this);
	}
}
