// Stand-in for Flutter's MethodCall under another name.
package messages;

import invocation.Invocation;

public class ChannelCall extends Invocation {
    public ChannelCall(String method, Object arguments) { super(method, arguments); }
}
