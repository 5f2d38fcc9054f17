/*
 * Pins down equality, hashing, printing and visitor dispatch of the native-query expression
 * classes. Binary boolean expressions must equal each other whatever the operand order but not an
 * Or over the same operands, arithmetic expressions must depend on operand order and operator, and
 * constant values compare by value, with null as a value of its own.
 */
package com.db4o.nativequery.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import com.db4o.nativequery.expr.cmp.ArithmeticOperator;
import com.db4o.nativequery.expr.cmp.operand.ArithmeticExpression;
import com.db4o.nativequery.expr.cmp.operand.ComparisonOperandVisitor;
import com.db4o.nativequery.expr.cmp.operand.ConstValue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The first commit's expression classes on db4o's own interfaces. */
public class ExpressionTest {

	@Test
	public void binaryExpressionsEqualInEitherOperandOrder() {
		AndExpression and = new AndExpression(BoolConstExpression.TRUE, new NotExpression(BoolConstExpression.FALSE));
		AndExpression swapped = new AndExpression(new NotExpression(BoolConstExpression.FALSE), BoolConstExpression.TRUE);
		// Swapped operands must give equal objects and equal hashes, so hashCode must ignore order
		// as well.
		assertEquals(and, swapped);
		assertEquals(and.hashCode(), swapped.hashCode());
		assertNotEquals(and, new OrExpression(BoolConstExpression.TRUE, new NotExpression(BoolConstExpression.FALSE)));
		assertNotEquals(and, new AndExpression(BoolConstExpression.TRUE, BoolConstExpression.TRUE));
		assertFalse(and.equals(null));
	}

	@Test
	public void arithmeticExpressionsKeepOperandOrder() {
		ArithmeticExpression difference = new ArithmeticExpression(new ConstValue(5), new ConstValue(3), ArithmeticOperator.SUBTRACT);
		assertEquals(difference, new ArithmeticExpression(new ConstValue(5), new ConstValue(3), ArithmeticOperator.SUBTRACT));
		assertEquals(difference.hashCode(), new ArithmeticExpression(new ConstValue(5), new ConstValue(3), ArithmeticOperator.SUBTRACT).hashCode());
		assertNotEquals(difference, new ArithmeticExpression(new ConstValue(3), new ConstValue(5), ArithmeticOperator.SUBTRACT));
		assertNotEquals(difference, new ArithmeticExpression(new ConstValue(5), new ConstValue(3), ArithmeticOperator.ADD));
		// toString puts operands and the operator's symbol in parentheses with no spaces.
		assertEquals("(5-3)", difference.toString());
		// A null constant operand yields a hash of 0 for the whole expression.
		assertEquals(0, new ArithmeticExpression(new ConstValue(null), new ConstValue(3), ArithmeticOperator.ADD).hashCode());
	}

	@Test
	public void constValuesQuoteStringsAndMatchNulls() {
		assertEquals("\"1\"", new ConstValue("1").toString());
		assertEquals("1", new ConstValue(1).toString());
		assertEquals("null", new ConstValue(null).toString());
		// Null against a value is checked in both directions, so equals may dereference neither
		// side's null.
		assertEquals(new ConstValue(null), new ConstValue(null));
		assertNotEquals(new ConstValue(null), new ConstValue(1));
		assertNotEquals(new ConstValue(1), new ConstValue(null));
		// A string and an integer that print alike are still unequal.
		assertNotEquals(new ConstValue("1"), new ConstValue(1));
		ConstValue value = new ConstValue(1);
		// value replaces the held object in place, after which the constant equals one built with
		// the new value.
		value.value("x");
		assertEquals(new ConstValue("x"), value);
	}

	@Test
	public void operandsHandThemselvesToTheVisitor() {
		List<Object> visited = new ArrayList<Object>();
		// A dynamic proxy records the argument of whichever visit method is called, so no visitor
		// class is written; the handler returns null after adding.
		ComparisonOperandVisitor visitor = (ComparisonOperandVisitor) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ComparisonOperandVisitor.class }, (proxy, method, args) -> visited.add(args[0]) ? null : null);
		ConstValue value = new ConstValue(2);
		ArithmeticExpression sum = new ArithmeticExpression(value, value, ArithmeticOperator.ADD);
		value.accept(visitor);
		sum.accept(visitor);
		// Visiting the sum records only the sum and not its two operands, so accept does not
		// descend into them.
		assertEquals(2, visited.size());
		assertSame(value, visited.get(0));
		assertSame(sum, visited.get(1));
	}
}
