/*
 * Turns script text into a node tree by recursive descent over the token list from Lexer.tokenize,
 * with a single cursor p that every helper advances. parse reads statements until EOF and wraps
 * them in a Root around a top-level Block. parseAssignable reads one expression and keeps it only
 * if it is Assignable and consumes all input, so assign can later write through it. statement
 * dispatches on keywords, then on names bound to a Constructor, and otherwise falls through to
 * expression, which descends assignment, conditional, binary levels, unary, postfix and primary.
 * Errors are ScriptExceptions built from the current token and its line.
 */
package kd.isc.iscb.util.script.analyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.analyzer.expr.MapConstructor;
import kd.isc.iscb.util.script.core.Constructor;
import kd.isc.iscb.util.script.core.Statement;

/**
 * 递归下降语法分析：把脚本文本转换为语法树。
 * 语句：var/let/const、if/else、for(;;)、for (x in/of/: 集合)、while、do-while、break、continue、return、throw、
 * try/catch/finally、function、语句块以及以语法构造器开头的语句；分号可省略。
 * 表达式（优先级从低到高）：赋值(= += -= *= /= %=)、?:、||、&&、== != === !==、< > <= >=、+ -、* / %、
 * 一元(! - + ++ --)、后缀(调用、.属性、?.属性、[下标]、++ --)、字面量（数字、字符串、true/false/null、[...]、{...}、function）。
 */
public final class Parser {
	/**
	 * The parse loops stop at an EOF token, so this list is read as ending in one; peek and next
	 * depend on that trailing token.
	 */
	private final List<Token> tokens;
	/**
	 * Checked before Script.getGlobal to find syntax constructors; a null map is replaced by an
	 * empty one so lookups need no null check.
	 */
	private final Map<String, Object> constants;
	/**
	 * Index of the current token; moved only by next, accept and a few explicit rewinds.
	 */
	private int p;

	private Parser(List<Token> tokens, Map<String, Object> constants) {
		this.tokens = tokens;
		this.constants = constants == null ? Collections.<String, Object>emptyMap() : constants;
	}

	/**
	 * A null text is tokenized as an empty string; statements that are bare semicolons come back
	 * as null and are dropped.
	 */
	public static Node parse(String text, Map<String, Object> constants) throws ScriptException {
		Parser parser = new Parser(Lexer.tokenize(text == null ? "" : text), constants);
		List<Node> list = new ArrayList<Node>();
		while (!parser.at(Token.Type.EOF)) {
			Node n = parser.statement();
			if (n != null) {
				list.add(n);
			}
		}
		// Braced blocks from block() pass true for the second argument, while the top level passes
		// false.
		return new Nodes.Root(new Nodes.Block(list, false, 1));
	}

	/** 只含一个可赋值表达式（变量、a.b、a[i]）时返回该节点，否则返回 null */
	public static Node parseAssignable(String text, Map<String, Object> constants) throws ScriptException {
		Parser parser = new Parser(Lexer.tokenize(text == null ? "" : text), constants);
		Node n = parser.expression();
		parser.accept(";");
		// Rejects both non-assignable forms and trailing tokens: "a.b" returns a Member, "a + b"
		// returns null, and "a b" returns null because b is left unread.
		if (!parser.at(Token.Type.EOF) || !(n instanceof Nodes.Assignable)) {
			return null;
		}
		return n;
	}

	/** 给 parseAssignable 返回的节点赋值 */
	public static void assign(Node target, ScriptContext ctx, Object value) {
		((Nodes.Assignable) target).assign(ctx, value);
	}

	// ---------------------------------------------------------------- 工具

	private Token peek() {
		// Has no bounds check; it relies on p never moving past the EOF index, which next
		// guarantees by not advancing on EOF.
		return tokens.get(p);
	}

	private Token peek(int k) {
		// Clamps lookahead to the last token, so looking past the end returns that token instead
		// of throwing.
		return tokens.get(Math.min(p + k, tokens.size() - 1));
	}

	private Token next() {
		Token t = tokens.get(p);
		// Staying on EOF lets repeated calls at the end keep returning the EOF token.
		if (t.type != Token.Type.EOF) {
			p++;
		}
		return t;
	}

	private boolean at(Token.Type type) {
		return peek().type == type;
	}

	private boolean is(String op) {
		Token t = peek();
		return t.type == Token.Type.OP && t.text.equals(op);
	}

	private boolean isKeyword(String word) {
		Token t = peek();
		return t.type == Token.Type.NAME && t.text.equals(word);
	}

	private boolean accept(String op) {
		// Matches the text either as an operator or as a word, so accept(";") and accept("in")
		// share one path; when there is no match it returns false without moving.
		if (is(op) || isKeyword(op)) {
			p++;
			return true;
		}
		return false;
	}

	private Token expect(String op) throws ScriptException {
		if (is(op) || isKeyword(op)) {
			return next();
		}
		throw error("缺少“" + op + "”");
	}

	private String name() throws ScriptException {
		if (!at(Token.Type.NAME)) {
			throw error("需要名称");
		}
		return next().text;
	}

	private ScriptException error(String msg) {
		Token t = peek();
		// The token's toString supplies the text shown, with a marker for EOF; the line is passed
		// both in the message and as the exception's line number.
		return new ScriptException(msg + "，实际是“" + t + "”（第" + t.line + "行）。", null, t.line);
	}

	// ---------------------------------------------------------------- 语句

	private Node statement() throws ScriptException {
		Token t = peek();
		int line = t.line;
		// An empty statement returns null; every caller skips nulls.
		if (accept(";")) {
			return null;
		}
		// A "{" that opens a map literal ({} or {key: ...}) is left for expression instead of
		// being parsed as a block.
		if (is("{") && !looksLikeMap()) {
			return block();
		}
		if (t.type == Token.Type.NAME) {
			String w = t.text;
			if ("var".equals(w) || "let".equals(w) || "const".equals(w)) {
				next();
				// Only var is function-scoped; let and const both declare in the current block,
				// and const is not made read-only here.
				Node n = declaration("var".equals(w), line);
				accept(";");
				return n;
			}
			if ("if".equals(w)) {
				next();
				expect("(");
				Node test = expression();
				expect(")");
				Node yes = body();
				// Because body() is parsed before else is checked, an else attaches to the nearest
				// if.
				Node no = accept("else") ? body() : null;
				return new Nodes.If(test, yes, no, line);
			}
			if ("while".equals(w)) {
				next();
				expect("(");
				Node test = expression();
				expect(")");
				// The fifth argument is true for while and for loops and false for do-while below,
				// whose body precedes its test.
				return new Nodes.Loop(null, test, null, body(), true, line);
			}
			if ("do".equals(w)) {
				next();
				Node b = body();
				expect("while");
				expect("(");
				Node test = expression();
				expect(")");
				accept(";");
				return new Nodes.Loop(null, test, null, b, false, line);
			}
			if ("for".equals(w)) {
				next();
				return forStatement(line);
			}
			if ("break".equals(w) || "continue".equals(w)) {
				next();
				accept(";");
				// No label is read; a name after break or continue starts the next statement.
				return new Nodes.Jump(w, null, line);
			}
			if ("return".equals(w) || "throw".equals(w)) {
				next();
				Node v = null;
				// A value is read only if it starts on the keyword's line, so "return" followed by
				// a line break returns nothing and the next line becomes its own statement; throw
				// without such a value is an error.
				if (!is(";") && !is("}") && !at(Token.Type.EOF) && peek().line == line) {
					v = expression();
				} else if ("throw".equals(w)) {
					throw error("throw 后需要表达式");
				}
				accept(";");
				return new Nodes.Jump(w, v, line);
			}
			if ("try".equals(w)) {
				next();
				return tryStatement(line);
			}
			// "function" followed by a name is a declaration; an anonymous function falls through
			// to expression and is handled by primary.
			if ("function".equals(w) && peek(1).type == Token.Type.NAME) {
				next();
				return function(name(), line);
			}
			// Constants shadow globals here. A name bound to a Constructor starts a construct
			// statement unless the next token is "=" or ".", which keeps it usable as an ordinary
			// variable or object.
			Object c = constants.containsKey(w) ? constants.get(w) : Script.getGlobal(w);
			if (c instanceof Constructor && !peek(1).is("=") && !peek(1).is(".")) {
				next();
				return construct((Constructor) c, line);
			}
		}
		Node n = expression();
		accept(";");
		return n;
	}

	private Node body() throws ScriptException {
		if (is("{")) {
			return block();
		}
		Node n = statement();
		// A lone ";" body becomes an empty block, so If and Loop receive a non-null node; its line
		// is taken from the token after the semicolon.
		return n == null ? new Nodes.Block(new ArrayList<Node>(0), false, peek().line) : n;
	}

	private Nodes.Block block() throws ScriptException {
		int line = expect("{").line;
		List<Node> list = new ArrayList<Node>();
		while (!is("}")) {
			if (at(Token.Type.EOF)) {
				throw error("语句块缺少“}”");
			}
			Node n = statement();
			if (n != null) {
				list.add(n);
			}
		}
		// Consumes the closing "}" found by the loop.
		next();
		return new Nodes.Block(list, true, line);
	}

	/**
	 * Each name pairs with an initializer or null at the same index, e.g. "var a = 1, b" gives
	 * names [a, b] and values [literal 1, null]. Initializers use assignment, so the comma
	 * separates declarators.
	 */
	private Node declaration(boolean functionScope, int line) throws ScriptException {
		List<String> names = new ArrayList<String>();
		List<Node> values = new ArrayList<Node>();
		do {
			names.add(name());
			values.add(accept("=") ? assignment() : null);
		} while (accept(","));
		return new Nodes.VarDecl(names, values, functionScope, line);
	}

	private Node forStatement(int line) throws ScriptException {
		expect("(");
		// for (var x in/of/: c)
		int save = p;
		boolean declared = accept("var") || accept("let") || accept("const");
		if (at(Token.Type.NAME)) {
			String var = next().text;
			if (accept("in") || accept("of") || accept(":")) {
				Node c = expression();
				expect(")");
				return new Nodes.ForEach(var, c, body(), line);
			}
		}
		p = save;
		Node init = null;
		if (!is(";")) {
			if (accept("var")) {
				init = declaration(true, line);
			} else if (accept("let") || accept("const")) {
				init = declaration(false, line);
			} else {
				init = expression();
			}
		}
		// Any of the three parts may be empty: "for (;;)" gives a null init, test and update.
		expect(";");
		Node test = is(";") ? null : expression();
		expect(";");
		Node update = is(")") ? null : expression();
		expect(")");
		return new Nodes.Loop(init, test, update, body(), true, line);
	}

	private Node tryStatement(int line) throws ScriptException {
		Node b = block();
		String var = null;
		Node handler = null;
		Node fin = null;
		if (accept("catch")) {
			// The catch parameter is optional; "catch {" leaves var null.
			if (accept("(")) {
				var = name();
				expect(")");
			}
			handler = block();
		}
		if (accept("finally")) {
			fin = block();
		}
		if (handler == null && fin == null) {
			throw error("try 需要 catch 或 finally");
		}
		return new Nodes.Try(b, var, handler, fin, line);
	}

	private Nodes.FunctionNode function(String fname, int line) throws ScriptException {
		expect("(");
		List<String> params = new ArrayList<String>();
		if (!is(")")) {
			do {
				params.add(name());
			} while (accept(","));
		}
		expect(")");
		return new Nodes.FunctionNode(fname, params, block(), line);
	}

	/** 以语法构造器开头的语句：构造器后跟操作数（表达式、(表达式)、Map 字面量），以语句块结束 */
	private Node construct(Constructor c, int line) throws ScriptException {
		// The element list starts with the constructor itself, and analyze reads it from Position
		// 0.
		List<Object> elements = new ArrayList<Object>();
		elements.add(c);
		// Operands are collected until ";", "}" or EOF. A non-map "{" block ends the statement.
		// Map literals and parenthesised lists continue it, with each parenthesised argument added
		// as its own element: "c (a, b) {...}" gives [c, a, b, Block].
		while (!is(";") && !is("}") && !at(Token.Type.EOF)) {
			if (is("{")) {
				if (looksLikeMap()) {
					elements.add(mapLiteral());
					continue;
				}
				elements.add(block());
				break;
			}
			if (accept("(")) {
				if (!is(")")) {
					do {
						elements.add(assignment());
					} while (accept(","));
				}
				expect(")");
				continue;
			}
			elements.add(assignment());
		}
		accept(";");
		Object r = c.analyze(new Statement(elements, line), new Constructor.Position(0));
		// When analyze returns something other than a Node, it is wrapped so the tree holds only
		// Nodes.
		return r instanceof Node ? (Node) r : new Nodes.Wrapped(r, line);
	}

	/**
	 * Looks two tokens past "{": "{}", "{name:", "{'k':" or "{1:" count as a map, while "{ a; }"
	 * is a block.
	 */
	private boolean looksLikeMap() {
		Token a = peek(1);
		if (a.is("}")) {
			return true;
		}
		return (a.type == Token.Type.NAME || a.type == Token.Type.STRING || a.type == Token.Type.NUMBER) && peek(2).is(":");
	}

	// ---------------------------------------------------------------- 表达式

	private Node expression() throws ScriptException {
		return assignment();
	}

	/**
	 * Right-recursive, so "a = b = 1" assigns b first. The Assignable check runs after the left
	 * side is parsed, so the error reports the operator token.
	 */
	private Node assignment() throws ScriptException {
		Node left = conditional();
		Token t = peek();
		if (t.type == Token.Type.OP && (t.text.equals("=") || t.text.equals("+=") || t.text.equals("-=")
				|| t.text.equals("*=") || t.text.equals("/=") || t.text.equals("%="))) {
			if (!(left instanceof Nodes.Assignable)) {
				throw error("“" + left + "”不能被赋值");
			}
			next();
			return new Nodes.Assign(t.text, left, assignment(), t.line);
		}
		return left;
	}

	private Node conditional() throws ScriptException {
		Node test = binary(0);
		if (is("?")) {
			int line = next().line;
			// Both branches parse at assignment level, which allows "x ? a = 1 : b".
			Node yes = assignment();
			expect(":");
			Node no = assignment();
			return new Nodes.Conditional(test, yes, no, line);
		}
		return test;
	}

	/**
	 * Precedence table, lowest first; binary(i) handles LEVELS[i] and parses its operands at level
	 * i + 1.
	 */
	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=", "===", "!==" },
			{ "<", ">", "<=", ">=" }, { "+", "-" }, { "*", "/", "%" } };

	/**
	 * The loop makes each level left-associative: "a - b - c" builds Binary(-, Binary(-, a, b),
	 * c). Once level reaches LEVELS.length, parsing hands off to unary.
	 */
	private Node binary(int level) throws ScriptException {
		if (level == LEVELS.length) {
			return unary();
		}
		Node left = binary(level + 1);
		while (true) {
			String op = null;
			for (String o : LEVELS[level]) {
				if (is(o)) {
					op = o;
					break;
				}
			}
			if (op == null) {
				return left;
			}
			int line = next().line;
			left = new Nodes.Binary(op, left, binary(level + 1), line);
		}
	}

	private Node unary() throws ScriptException {
		Token t = peek();
		if (is("!") || is("-") || is("+")) {
			next();
			// Prefix operators recurse, so "- -x" nests two Unary nodes.
			return new Nodes.Unary(t.text, unary(), t.line);
		}
		if (is("++") || is("--")) {
			next();
			Node target = unary();
			// The operand is fully parsed first, including postfix parts, so "++a.b" updates the
			// member a.b.
			if (!(target instanceof Nodes.Assignable)) {
				throw error("“" + target + "”不能自增/自减");
			}
			return new Nodes.Update(t.text.equals("++"), true, target, t.line);
		}
		return postfix(primary());
	}

	private Node postfix(Node n) throws ScriptException {
		while (true) {
			Token t = peek();
			if (is(".") || is("?.")) {
				next();
				Token m = next();
				// The property name is the raw text of a NAME, NUMBER or STRING token. On failure,
				// p-- rewinds so the error reports the bad token.
				if (m.type != Token.Type.NAME && m.type != Token.Type.NUMBER && m.type != Token.Type.STRING) {
					p--;
					throw error("“.”后需要属性名");
				}
				n = new Nodes.Member(n, m.text, t.text.equals("?."), t.line);
			} else if (is("[")) {
				next();
				Node index = expression();
				expect("]");
				n = new Nodes.Index(n, index, t.line);
			} else if (is("(")) {
				next();
				n = new Nodes.Call(n, arguments(")"), t.line);
			} else if (is("{") && n instanceof Nodes.Name && "$$".equals(((Nodes.Name) n).name)) {
				// $${expr} 等同于 $$(expr)
				next();
				List<Node> args = new ArrayList<Node>(1);
				args.add(expression());
				expect("}");
				n = new Nodes.Call(n, args, t.line);
			} else if ((is("++") || is("--")) && n instanceof Nodes.Assignable && t.line == lastLine()) {
				next();
				n = new Nodes.Update(t.text.equals("++"), false, n, t.line);
			} else {
				return n;
			}
		}
	}

	private int lastLine() {
		// Line of the token just consumed, or 1 before any token is read.
		return p > 0 ? tokens.get(p - 1).line : 1;
	}

	private List<Node> arguments(String end) throws ScriptException {
		List<Node> args = new ArrayList<Node>();
		// Allows a trailing comma, as in "[1, 2,]". When a comma is missing the loop breaks, and
		// expect(end) reports the error.
		while (!is(end)) {
			args.add(assignment());
			if (!accept(",")) {
				break;
			}
		}
		expect(end);
		return args;
	}

	private Node primary() throws ScriptException {
		Token t = peek();
		switch (t.type) {
		case NUMBER:
		case STRING:
			next();
			// Uses the value the lexer produced rather than the raw text.
			return new Nodes.Literal(t.value, t.line);
		case NAME:
			if ("true".equals(t.text) || "false".equals(t.text)) {
				next();
				return new Nodes.Literal(Boolean.valueOf(t.text), t.line);
			}
			// null and undefined both become a null literal.
			if ("null".equals(t.text) || "undefined".equals(t.text)) {
				next();
				return new Nodes.Literal(null, t.line);
			}
			if ("function".equals(t.text)) {
				next();
				// A function expression may carry an optional name.
				String fname = at(Token.Type.NAME) ? next().text : null;
				return function(fname, t.line);
			}
			next();
			return new Nodes.Name(t.text, t.line);
		case OP:
			if (accept("(")) {
				Node n = expression();
				expect(")");
				return n;
			}
			if (accept("[")) {
				return new Nodes.ArrayLiteral(arguments("]"), t.line);
			}
			if (is("{")) {
				return mapLiteral();
			}
			break;
		default:
			break;
		}
		throw error("需要表达式");
	}

	private MapConstructor mapLiteral() throws ScriptException {
		int line = expect("{").line;
		List<String> keys = new ArrayList<String>();
		List<Node> values = new ArrayList<Node>();
		while (!is("}")) {
			Token k = next();
			// Keys may be NAME, STRING or NUMBER tokens and are stored as their text. A key
			// without ":" takes the value of the variable with the same name, so "{a, b: 2}" reads
			// variable a. A trailing comma is allowed.
			if (k.type == Token.Type.EOF || (k.type == Token.Type.OP)) {
				p--;
				throw error("需要属性名");
			}
			keys.add(k.text);
			if (accept(":")) {
				values.add(assignment());
			} else {
				values.add(new Nodes.Name(k.text, k.line));
			}
			if (!accept(",")) {
				break;
			}
		}
		expect("}");
		return new MapConstructor(keys, values, line);
	}
}
