/*
 * Parses template text into a node tree and renders that tree against JSON data. render gets the
 * source from the loader, and parseTemplate scans it for "{name}" placeholders and "<tpl:...>"
 * tags while tracking the innermost open block; the tree then writes into one StringBuilder.
 * Placeholder names and tag attributes reach each node's configure through one shared map.
 * parseExpression splits expressions into values, arithmetic nodes and filter calls. setLoader
 * must be called before render.
 */
package cn.fensadex.formula;

import java.util.HashMap;

import org.json.JSONObject;

public class Template
{
	private TemplateLoader loader;
	private boolean cacheEnabled = false;
	private final HashMap nodeCache = new HashMap();
	
	// Reads name=value attributes up to the closing '>' and returns the position after it.
	// A self-closing tag is marked with the "_CLOSED" key.
	private int parseAttributes ( final char[] buf, int pos, final HashMap tagVariables )
	{
		String attrName;
		int nameLength = 0;
		int quotePos = 0;
		int endPos = 0;
		int tagQuote = 0;

		// The map is reused for every tag of one parse, so the previous tag's attributes are
		// dropped first.
		tagVariables.clear();
		while ( buf[pos] != '>' ) {
			// Both "/>" and "?>" end the tag; pos moves onto the '>' so that the check after the
			// loop sees the character before it.
			if ( ( buf[pos] == '/' || buf[pos] == '?' ) && buf[pos + 1] == '>' ) {
				++pos;
				break;
			}
			for ( ; pos < buf.length && buf[pos] <= ' '; ++pos );
			quotePos = pos;
			// The name runs to whitespace, '=' or '>'; a name with no '=' after it is skipped, not
			// stored.
			for ( ; buf[quotePos] > ' ' && buf[quotePos] != '=' && buf[quotePos] != '>'; ++quotePos );
			nameLength = quotePos - pos;
			attrName = String.valueOf( buf, pos, nameLength );
			pos = quotePos;
			if ( buf[quotePos] == '=' ) {
				++quotePos;
				for ( ; quotePos < buf.length && buf[quotePos] <= ' '; ++quotePos );
				// A quoted value runs to the next quote of the same kind, with no escapes, so the
				// other quote kind may appear inside: title='a "b"' stores a "b", without the
				// outer quotes.
				if ( buf[quotePos] == '"' || buf[quotePos] == '\'' ) {
					tagQuote = buf[quotePos];
					endPos = quotePos + 1;
					while ( buf[endPos] != tagQuote ) {
						++endPos;
					}
					++quotePos;
				} else {
					endPos = quotePos;
					// An unquoted value stops at whitespace, '>' or "/>", so size=5/> stores 5.
					while ( buf[endPos] > ' ' && buf[endPos] != '>' && ( buf[endPos] != '/' || buf[endPos + 1] != '>' ) ) {
						++endPos;
					}
				}
				tagVariables.put( attrName, String.valueOf( buf, quotePos, endPos - quotePos ) );
				// An unquoted value ending at '>' or "/>" leaves that tag end to the loop.
				pos = buf[endPos] == '>' || buf[endPos] == '/' ? endPos : endPos + 1;
			}
		}
		// A tag ended by "?>" has '?' at this position, so it is not marked closed.
		if ( buf[pos - 1] == '/' ) {
			tagVariables.put( "_CLOSED", "1" );
		}
		return pos + 1;
	}
	
	/**
	 * Returns the root GroupNode, or null on a structural error. Each outer pass finds the next
	 * token from pos and adds the text before it as a TextNode. It then builds a node for the
	 * token, and a block node becomes nodeSelect until its closing tag.
	 */
	private Node parseTemplate ( final String str )
	{
		if ( str == null || str.length() < 1 ) {
			return new TextNode( this );
		}
		final Node node = new GroupNode( this );
		final char[] buf = str.toCharArray();
		final int bufLength = buf.length;
		int tokenStart = 0;
		final HashMap tagVariables = new HashMap();
		int endPos = 0;
		Node nodeSelect = node;
		int pos = 0;
		while ( nodeSelect != null ) {
			boolean isClosedTag = false;
			tokenStart = -1;
			int i = pos;
			// scan for the next "{name}" placeholder or "<tpl:...>" tag
			while ( i < bufLength ) {
				token: {
					if ( buf[i] != '<' ) {
						// The placeholder scan stops at a space, ':', ';', '(' or ')' outside
						// quotes. So "{user.name}" gives the name user.name, while "{a b}" and
						// "{}" stay literal text. hasQuote bit 1 tracks single quotes and bit 2
						// double quotes, which lets "{x|left,' '}" keep its space.
						if ( buf[i] == '{' ) {
							int hasQuote = 0;
							int closePos;
							for ( closePos = i + 1; closePos < bufLength && buf[closePos] != '}'; ++closePos ) {
								if ( buf[closePos] == '\'' ) {
									hasQuote ^= 1;
								} else if ( buf[closePos] == '\"' ) {
									hasQuote ^= 2;
								} else if ( hasQuote == 0 && ( buf[closePos] <= ' ' || buf[closePos] == ':' || buf[closePos] == ';' || buf[closePos] == '(' || buf[closePos] == ')' ) ) {
									break;
								}
							}
							if ( closePos < bufLength && buf[closePos] == '}' ) {
								if ( closePos == i + 1 ) {
									isClosedTag = true;
								} else {
									tagVariables.put( "name", str.substring( i + 1, closePos ) );
									tokenStart = i;
									i = closePos + 1;
									endPos = closePos;
									isClosedTag = true;
									break token;
								}
							} else {
								isClosedTag = true;
							}
						}
						++i;
						continue;
					}
					// Only '<' or "</" followed by "tpl:" starts a tag; other markup such as <div>
					// stays text.
					int tagPos = i + 1;
					if ( tagPos < bufLength && buf[tagPos] == '/' ) {
						++tagPos;
					}
					if ( tagPos + 3 >= bufLength || buf[tagPos + 3] != ':' || buf[tagPos] != 't' || buf[tagPos + 1] != 'p' ) {
						++i;
						continue;
					}
					if ( buf[tagPos + 2] != 'l' ) {
						++i;
						continue;
					}
					tagPos += 4;
					while ( buf[tagPos] > ' ' && buf[tagPos] != '>' ) {
						++tagPos;
					}
					if ( buf[tagPos] == '>' ) {
						// A name directly before "/>" is self-closing: in <tpl:var/> endPos sits
						// on the '/', so the name is var.
						if ( buf[tagPos - 1] == '/' ) {
							endPos = tagPos - 1;
							isClosedTag = true;
						} else {
							endPos = tagPos;
						}
						++tagPos;
					} else {
						// When there are attributes, parseAttributes fills tagVariables and
						// signals self-closing through _CLOSED; tagPos becomes the position after
						// the '>'.
						int attrPos;
						for ( attrPos = tagPos; attrPos < buf.length && buf[attrPos] <= ' '; ++attrPos );
						final int nextPos = this.parseAttributes( buf, attrPos, tagVariables );
						isClosedTag = tagVariables.containsKey( "_CLOSED" );
						endPos = tagPos;
						tagPos = nextPos;
					}
					tokenStart = i;
					i = tagPos;
				}
				if ( tokenStart == -1 ) {
					++i;
					continue;
				}
				break;
			}
			if ( tokenStart == -1 ) {
				break;
			}
			if ( tokenStart != pos ) {
				final TextNode textNode = new TextNode( this );
				textNode.setText( str.substring( pos, tokenStart ) );
				nodeSelect.addChild( textNode );
			}
			final int nextPos = tokenStart + 1;
			Node tplNode;
			if ( buf[tokenStart] == '{' ) {
				tplNode = new CaptureNode( this );
			} else if ( buf[nextPos] == '/' ) {
				// closing tag: return to the enclosing block
				if ( buf[nextPos + 1] != 't' || buf[nextPos + 2] != 'p' || buf[nextPos + 3] != 'l' || buf[nextPos + 4] != ':' ) {
					pos = i;
					continue;
				}
				// The innermost open block's getType() must match the closing name (5 for if and
				// unless, 6 for loop, 2 for var, 7 for navigate), or the whole parse returns null.
				// Any other closing name changes nothing. Either way, the closing tag's own text
				// is not output.
				final String tagName = str.substring( nextPos + 5, endPos );
				final int nodeType = nodeSelect.getType();
				if ( tagName.equals( "if" ) ) {
					if ( nodeType != 5 ) {
						return null;
					}
					nodeSelect = nodeSelect.getParent();
				} else if ( tagName.equals( "unless" ) ) {
					if ( nodeType != 5 ) {
						return null;
					}
					nodeSelect = nodeSelect.getParent();
				} else if ( tagName.equals( "loop" ) ) {
					if ( nodeType != 6 ) {
						return null;
					}
					nodeSelect = nodeSelect.getParent();
				} else if ( tagName.equals( "var" ) ) {
					if ( nodeType != 2 ) {
						return null;
					}
					nodeSelect = nodeSelect.getParent();
				} else if ( tagName.equals( "navigate" ) ) {
					if ( nodeType != 7 ) {
						return null;
					}
					nodeSelect = nodeSelect.getParent();
				}
				pos = i;
				continue;
			} else {
				if ( buf[nextPos] != 't' || buf[nextPos + 1] != 'p' || buf[nextPos + 2] != 'l' || buf[nextPos + 3] != ':' ) {
					pos = i;
					continue;
				}
				// var makes a CaptureNode and calls enableCapture unless the tag is self-closed;
				// include makes a VariableNode. A self-closed if, unless or loop fails the parse.
				// A self-closed navigate, or an unknown tpl: name, is skipped and its tag text is
				// dropped.
				final String tagName = str.substring( nextPos + 4, endPos );
				if ( tagName.equals( "var" ) ) {
					tplNode = new CaptureNode( this );
					if ( !isClosedTag ) {
						( (CaptureNode) tplNode ).enableCapture();
					}
				} else if ( tagName.equals( "include" ) ) {
					tplNode = new VariableNode( this );
				} else if ( tagName.equals( "if" ) ) {
					if ( isClosedTag ) {
						return null;
					}
					tplNode = new ConditionNode( this );
				} else if ( tagName.equals( "unless" ) ) {
					if ( isClosedTag ) {
						return null;
					}
					tplNode = new NegatedConditionNode( this );
				} else if ( tagName.equals( "loop" ) ) {
					if ( isClosedTag ) {
						return null;
					}
					tplNode = new LoopNode( this );
				} else if ( tagName.equals( "navigate" ) ) {
					if ( isClosedTag ) {
						pos = i;
						continue;
					}
					tplNode = new PagerNode( this );
				} else if ( tagName.equals( "else" ) ) {
					// else and elseif need an open block of type 5, which must accept the branch
					// through setParentCondition. nodeSelect then moves to that block's parent, so
					// the branch is added beside the condition rather than inside it.
					if ( nodeSelect.getType() != 5 ) {
						return null;
					}
					final ConditionNode cn = (ConditionNode) nodeSelect;
					final ElseNode elseNode = new ElseNode( this );
					if ( !cn.setParentCondition( elseNode ) ) {
						return null;
					}
					nodeSelect = nodeSelect.getParent();
					tplNode = elseNode;
				} else {
					if ( !tagName.equals( "elseif" ) ) {
						pos = i;
						continue;
					}
					if ( nodeSelect.getType() != 5 ) {
						return null;
					}
					final ConditionNode cn = (ConditionNode) nodeSelect;
					final ElseIfNode elseIfNode = new ElseIfNode( this );
					if ( !cn.setParentCondition( elseIfNode ) ) {
						return null;
					}
					nodeSelect = nodeSelect.getParent();
					tplNode = elseIfNode;
				}
			}
			// A node whose configure returns false is left out and nodeSelect stays where it is,
			// so a block's body then goes into the current container.
			if ( tplNode.configure( tagVariables ) ) {
				nodeSelect.addChild( tplNode );
				if ( tplNode.isBlock() ) {
					nodeSelect = tplNode;
				}
			}
			pos = i;
		}
		// A token is still pending only when nodeSelect became null, and that fails the parse.
		if ( tokenStart >= 0 ) {
			return null;
		}
		// Trailing text joins the current container, which is the innermost block if one was never
		// closed.
		if ( pos < buf.length ) {
			final TextNode textNode = new TextNode( this );
			textNode.setText( str.substring( pos ) );
			nodeSelect.addChild( textNode );
		}
		return node;
	}
	
	/**
	 * With isVariable true, reads one value: a number, a boolean, a quoted string or a name.
	 * Otherwise it splits the string at operators outside quotes, folds +, -, *, % and & strictly
	 * left to right, and applies filters after '|', with commas separating extra filter arguments.
	 */
	protected Operand parseExpression ( final String str, final boolean isVariable )
	{
		Operand currOp = null;
		if ( str == null ) {
			return null;
		}
		if ( str.length() < 1 ) {
			return new Operand();
		}
		// An optional sign, digits and a fraction: "42" becomes int 42, and "3.5" becomes a
		// double.
		if ( str.matches( "[+-]?\\d*(\\.\\d+)?" ) ) {
			if ( str.indexOf( '.' ) >= 0 ) {
				return new Operand( Double.parseDouble( str ) );
			}
			return new Operand( (int)Long.parseLong( str ) );
		} else if ( str.equals( "true" ) ) {
			return new Operand( true );
		} else if ( str.equals( "false" ) ) {
			return new Operand( false );
		} else if ( isVariable ) {
			int endPos = str.length();
			final char quote = str.charAt( 0 );
			// Quoted text is a literal: 'abc' gives abc. The end quote is dropped only when it
			// matches the opening one, so 'abc also gives abc.
			if ( quote == '\"' || quote == '\'' ) {
				if ( str.charAt( endPos - 1 ) == quote ) {
					--endPos;
				}
				return new Operand( str.substring( 1, endPos ) );
			}
			final Operand op = new Operand( str );
			// A name without '/' gets markVariant; one with '/', such as a/b, stays a plain
			// string.
			if ( str.indexOf( '/' ) < 0 ) {
				op.markVariant();
			}
			return op;
		} else {
			char prevOp = '\0';
			boolean hasBackslash = false;
			// Bit 1 means inside double quotes and bit 2 inside single quotes. A quote of the
			// other kind, or one right after a backslash, is kept as a plain character.
			int quoteChar = 0;
			StringBuilder nameBuf = new StringBuilder( 32 );
			Operand term = null;
			TemplateFunction func = null;
			final char[] buf = str.toCharArray();
			// One step past the end, ch is ';', so the last term is flushed like any other.
			for ( int i = 0; i <= buf.length; ++i ) {
				char ch = ';';
				if ( i < buf.length ) {
					ch = buf[i];
				}
				if ( ch == '\"' ) {
					nameBuf.append( ch );
					if ( hasBackslash ) {
						hasBackslash = false;
					} else if ( ( quoteChar & 0x2 ) == 0x0 ) {
						if ( quoteChar == 0 ) {
							quoteChar |= 0x1;
						} else {
							quoteChar ^= 0x1;
						}
					}
				} else if ( ch == '\'' ) {
					nameBuf.append( ch );
					if ( hasBackslash ) {
						hasBackslash = false;
					} else if ( ( quoteChar & 0x1 ) == 0x0 ) {
						if ( quoteChar == 0 ) {
							quoteChar |= 0x2;
						} else {
							quoteChar ^= 0x2;
						}
					}
				} else if ( ch == '\\' ) {
					nameBuf.append( ch );
					hasBackslash = !hasBackslash;
				} else if ( quoteChar != 0 ) {
					nameBuf.append( ch );
				} else {
					if ( "+-*%&|,;".indexOf( ch ) >= 0 ) {
						// At the start, or after a comma, the text is a plain value. It becomes
						// the term and the result, or, once a filter exists, that filter's next
						// argument.
						if ( prevOp == '\0' ) {
							if ( func == null ) {
								term = this.parseValue( nameBuf.toString() );
								currOp = term;
							} else {
								term = this.parseValue( nameBuf.toString() );
								func.addArgument( term );
							}
						} else if ( prevOp == '|' ) {
							// After '|' the text names a filter, matched case-insensitively; the
							// result so far becomes its first argument, and the filter becomes the
							// result. An unknown name gets an UnknownFunction whose argument is
							// the lowercased name instead.
							final String fname = nameBuf.toString().toLowerCase();
							if ( fname.equals( "bytesize" ) ) {
								func = new FileSizeFunction();
							} else if ( fname.equals( "ceil" ) ) {
								func = new CeilFunction();
							} else if ( fname.equals( "date2int" ) ) {
								func = new DateCompactFunction();
							} else if ( fname.equals( "dateof" ) ) {
								func = new TimestampFunction();
							} else if ( fname.equals( "emptyif" ) ) {
								func = new Coalesce();
							} else if ( fname.equals( "equalif" ) ) {
								func = new IfEqual();
							} else if ( fname.equals( "evenif" ) ) {
								func = new IfOdd();
							} else if ( fname.equals( "first" ) ) {
								func = new IfEqualsOne();
							} else if ( fname.equals( "firstof" ) ) {
								func = new IfModuloOne();
							} else if ( fname.equals( "format" ) ) {
								func = new FormatNumber();
							} else if ( fname.equals( "hexof" ) ) {
								func = new ToHex();
							} else if ( fname.equals( "htmlencode" ) ) {
								func = new EscapeHtml();
							} else if ( fname.equals( "iif" ) ) {
								func = new IfTrue();
							} else if ( fname.equals( "incof" ) ) {
								func = new Add();
							} else if ( fname.equals( "int2date" ) ) {
								func = new IntToDate();
							} else if ( fname.equals( "intval" ) ) {
								func = new IntValue();
							} else if ( fname.equals( "lastof" ) ) {
								func = new IfDivisible();
							} else if ( fname.equals( "later" ) ) {
								func = new IfGreaterThanOne();
							} else if ( fname.equals( "laterof" ) ) {
								func = new IfNotModuloOne();
							} else if ( fname.equals( "left" ) ) {
								func = new Truncate();
							} else if ( fname.equals( "lessif" ) ) {
								func = new IfLessThan();
							} else if ( fname.equals( "localof" ) ) {
								func = new ResourcePath();
							} else if ( fname.equals( "longdate" ) ) {
								func = new FormatChineseDate();
							} else if ( fname.equals( "lowercase" ) ) {
								func = new ToLowerCase();
							} else if ( fname.equals( "moreif" ) ) {
								func = new CompareSelect();
							} else if ( fname.equals( "nl2br" ) ) {
								func = new NewlineToBr();
							} else if ( fname.equals( "numberif" ) ) {
								func = new IsNumeric();
							} else if ( fname.equals( "oddif" ) ) {
								func = new IsEven();
							} else if ( fname.equals( "right" ) ) {
								func = new RightSubstring();
							} else if ( fname.equals( "round" ) ) {
								func = new Round();
							} else if ( fname.equals( "shortdate" ) ) {
								func = new ChineseMonthDay();
							} else if ( fname.equals( "smartdate" ) ) {
								func = new FormatDate();
							} else if ( fname.equals( "substr" ) ) {
								func = new Substring();
							} else if ( fname.equals( "timeof" ) ) {
								func = new FormatTime();
							} else if ( fname.equals( "trimwidth" ) ) {
								func = new Ellipsis();
							} else if ( fname.equals( "unless" ) ) {
								func = new BoolSelect();
							} else if ( fname.equals( "uppercase" ) ) {
								func = new ToUpper();
							} else if ( fname.equals( "urlencode" ) ) {
								func = new UrlEncode();
							} else if ( fname.equals( "valueinc" ) ) {
								func = new SelectAfterIndex();
							} else if ( fname.equals( "valueof" ) ) {
								func = new SelectIndex();
							} else {
								func = new UnknownFunction( this );
								currOp = new Operand( fname );
							}
							func.addArgument( currOp );
							currOp = new Operand( func );
						} else {
							// Operators have no precedence: each one wraps the current term and
							// the next value, so a+b*c becomes MultiplyFunction(AddFunction(a, b),
							// c). The result replaces currOp only while no filter has been opened.
							arithmetic: {
								if ( prevOp == '+' ) {
									final TemplateFunction operation = new AddFunction( this );
									operation.addArgument( term );
									operation.addArgument( this.parseValue( nameBuf.toString() ) );
									term = new Operand( operation );
								} else if ( prevOp == '-' ) {
									final TemplateFunction operation = new SubtractFunction( this );
									operation.addArgument( term );
									operation.addArgument( this.parseValue( nameBuf.toString() ) );
									term = new Operand( operation );
								} else if ( prevOp == '*' ) {
									final TemplateFunction operation = new MultiplyFunction( this );
									operation.addArgument( term );
									operation.addArgument( this.parseValue( nameBuf.toString() ) );
									term = new Operand( operation );
								} else if ( prevOp == '%' ) {
									final TemplateFunction operation = new ModuloFunction( this );
									operation.addArgument( term );
									operation.addArgument( this.parseValue( nameBuf.toString() ) );
									term = new Operand( operation );
								} else {
									if ( prevOp != '&' ) {
										break arithmetic;
									}
									final TemplateFunction operation = new BitAndFunction( this );
									operation.addArgument( term );
									operation.addArgument( this.parseValue( nameBuf.toString() ) );
									term = new Operand( operation );
								}
								if ( func == null ) {
									currOp = term;
								}
							}
						}
						// A comma resets prevOp to '\0', so the next text is a new argument:
						// "price|format,2" gives a FormatNumber with the arguments price and 2.
						if ( ch == ',' ) {
							ch = '\0';
						}
						nameBuf = new StringBuilder( 32 );
						prevOp = ch;
					} else {
						nameBuf.append( ch );
					}
				}
			}
			return currOp;
		}
	}
	
	/**
	 * Returns the rendered text, or null when no loader is set, when the template fails to parse,
	 * or when any exception is thrown, for example from malformed JSON; the exception's stack
	 * trace is printed.
	 */
	public String render ( final String tplName, final String jsonDataText )
	{
		if ( this.loader == null ) {
			return null;
		}
		try {
			final JSONObject rootVars = new JSONObject( jsonDataText );
			Node node;
			// Cached trees are read only when caching is on, yet each successful parse is stored.
			// So enabling caching later reuses trees parsed earlier, and failed parses are never
			// stored.
			if ( this.cacheEnabled && this.nodeCache.containsKey( tplName ) ) {
				node = (Node) this.nodeCache.get( tplName );
			} else {
				final String str = this.loader.loadTemplate( tplName );
				node = this.parseTemplate( str );
				if ( node == null ) {
					return null;
				}
				this.nodeCache.put( tplName, node );
			}
			final StringBuilder destStr = new StringBuilder();
			node.render( rootVars, destStr);
			return destStr.toString();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected void setLoader ( final TemplateLoader loader )
	{
		this.loader = loader;
	}
	
	protected void setCacheEnabled ( final boolean enabled )
	{
		this.cacheEnabled = enabled;
	}
	
	/**
	 * Parses one value with no operator splitting; parseExpression uses it for each term it cuts
	 * out.
	 */
	protected Operand parseValue ( final String str )
	{
		return this.parseExpression( str, true );
	}
}
