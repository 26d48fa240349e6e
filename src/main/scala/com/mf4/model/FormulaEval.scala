package com.mf4.model

import scala.collection.mutable

/** Minimal arithmetic formula evaluator.
  *
  * Supports:
  *   - variable 'X' (case-insensitive)
  *   - numeric literals (integer, decimal)
  *   - operators: + - * / ^ with standard precedence and left-associativity
  *     (exception: ^ is right-associative)
  *   - parentheses
  *   - built-in functions: none
  *
  * A formula is compiled once into a Double => Double function that is evaluated
  * for each sample. Parse errors produce the identity function.
  */
object FormulaEval:

  /** Compile a formula string into a Double => Double closure.
    * Returns the identity function when parsing fails.
    */
  def compile(formula: String): Double => Double =
    // Only tokenizing and RPN conversion run inside this try. A formula that parses but leaves too
    // few operands, such as "2+", throws from the returned closure.
    try
      val rpn = toRpn(tokenize(formula))
      (x: Double) => evalRpn(rpn, x)
    catch
      case _: Exception => (x: Double) => x

  private sealed trait Tok
  private final case class Num(v: Double) extends Tok
  private case object Var extends Tok
  private final case class Op(c: Char) extends Tok
  private case object LParen extends Tok
  private case object RParen extends Tok

  private def tokenize(s: String): List[Tok] =
    val out = mutable.ListBuffer[Tok]()
    var i = 0
    val n = s.length
    while i < n do
      val c = s(i)
      if c.isWhitespace then
        i += 1
      else if c.isDigit || c == '.' then
        val start = i
        while i < n && (s(i).isDigit || s(i) == '.' || s(i) == 'e' || s(i) == 'E' ||
               ((s(i) == '+' || s(i) == '-') && (s(i-1) == 'e' || s(i-1) == 'E'))) do
          i += 1
        out += Num(s.substring(start, i).toDouble)
      else if c == 'X' || c == 'x' then
        out += Var; i += 1
      else if "+-*/^".indexOf(c) >= 0 then
        out += Op(c); i += 1
      else if c == '(' then
        out += LParen; i += 1
      else if c == ')' then
        out += RParen; i += 1
      else
        throw new IllegalArgumentException(s"Unexpected char '$c' in formula")
    out.toList

  private def prec(c: Char): Int = c match
    case '+' | '-' => 1
    case '*' | '/' => 2
    case '^' | 'm' | 'p' => 3
    case _ => 0

  private def rightAssoc(c: Char): Boolean = c == '^'

  /** Shunting-yard to RPN. Unary '-' is handled by inserting a 0 literal when appropriate. */
  private def toRpn(tokens: List[Tok]): Array[Tok] =
    val output = mutable.ListBuffer[Tok]()
    val ops = mutable.Stack[Tok]()
    var prev: Option[Tok] = None

    for tok <- tokens do
      tok match
        case Num(_) | Var =>
          output += tok
          prev = Some(tok)
        case Op(c) =>
          // Unary minus: occurs at start, after '(', or after another operator.
          val isUnary = (c == '-' || c == '+') && (prev.isEmpty || prev.contains(LParen) || prev.exists(_.isInstanceOf[Op]))
          if isUnary then
            // Prepend a 0 literal so unary +/- becomes binary around zero. It is stacked as 'm'/'p'
            // and pops nothing, so it binds only its own operand: 2*-3 gives 2*(0-3), not (2*0)-3,
            // and 2/-4*2 gives (2/(0-4))*2. Ranked with '^', which stays above it: -2^2 is -(2^2).
            output += Num(0.0)
          while !isUnary && ops.headOption.exists {
            // Equal precedence pops only for left-associative operators. So 1-2-3 gives -4, while
            // 2^3^2 leaves the first '^' stacked and gives 2^9 = 512.
            case Op(o) => (prec(o) > prec(c)) || (prec(o) == prec(c) && !rightAssoc(c))
            case _ => false
          } do output += ops.pop()
          ops.push(Op(if !isUnary then c else if c == '-' then 'm' else 'p')); prev = Some(Op(c))
        case LParen => ops.push(LParen); prev = Some(LParen)
        case RParen =>
          while ops.headOption.exists(_ != LParen) do output += ops.pop()
          if ops.isEmpty then throw new IllegalArgumentException("Unbalanced parentheses")
          ops.pop() // remove LParen
          prev = Some(RParen)
    while ops.nonEmpty do
      val op = ops.pop()
      if op == LParen then throw new IllegalArgumentException("Unbalanced parentheses")
      output += op
    output.toArray

  /** Evaluate RPN with variable substitution. */
  private def evalRpn(rpn: Array[Tok], x: Double): Double =
    val st = mutable.Stack[Double]()
    for tok <- rpn do
      tok match
        case Num(v) => st.push(v)
        case Var    => st.push(x)
        case Op(c)  =>
          // The right operand is on top, so it is popped first.
          val b = st.pop(); val a = st.pop()
          val r = c match
            case '+' | 'p' => a + b
            case '-' | 'm' => a - b
            case '*' => a * b
            // Division by zero yields Infinity or NaN rather than throwing.
            case '/' => a / b
            case '^' => math.pow(a, b)
          st.push(r)
        // Parentheses never reach the RPN output.
        case _ => throw new IllegalStateException("Bad RPN")
    st.pop()
