package com.branerix.erpln.jca.bdeclient;

import com.branerix.erpln.util.XmlUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Filter of a BDE request's ControlArea: one expression that the objects must match, e.g.
 * <pre>
 * &lt;Filter>&lt;ComparisonExpression>&lt;comparisonOperator>ne&lt;/comparisonOperator>
 *   &lt;attributeName>Bde.attribute&lt;/attributeName>&lt;emptyValue/>&lt;/ComparisonExpression>&lt;/Filter>
 * </pre>
 * A comparison with a null value compares to the empty value, any other value to instanceValue.
 */
public class BdeFilter {

  private final Document mDocument;
  private final Element mRoot;

  public BdeFilter() {
    mDocument = XmlUtil.newDocument();
    mRoot = mDocument.createElement("Filter");
    mDocument.appendChild(mRoot);
  }

  public Element getRoot() {
    return mRoot;
  }

  public Expression createComparisonNotEqual(String iAttributePath, String iValue) {
    return createComparison("ne", iAttributePath, iValue);
  }

  /**
   * Replaces the filter's expression.
   */
  public void setExpression(Expression iExpression) {
    while (mRoot.getFirstChild() != null) {
      mRoot.removeChild(mRoot.getFirstChild());
    }
    mRoot.appendChild(iExpression.mElement);
  }

  private Expression createComparison(String iOperator, String iAttributePath, String iValue) {
    Element comparison = mDocument.createElement("ComparisonExpression");
    XmlUtil.createChildElementWithText(comparison, "comparisonOperator", iOperator);
    XmlUtil.createChildElementWithText(comparison, "attributeName", iAttributePath);
    if (iValue == null) {
      XmlUtil.createChildElementWithText(comparison, "emptyValue", null);
    } else {
      XmlUtil.createChildElementWithText(comparison, "instanceValue", iValue);
    }
    return new Expression(comparison);
  }

  /**
   * One expression of a filter.
   */
  public static class Expression {
    private final Element mElement;

    Expression(Element iElement) {
      mElement = iElement;
    }
  }
}
