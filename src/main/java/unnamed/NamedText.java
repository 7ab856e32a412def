package unnamed;

final class NamedText
  extends ScriptParser
{
  NamedText(XmlNode node, String text)
  {
    source = "";
    parse(text);
  }
}
