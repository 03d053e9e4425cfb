// Stand-in for the LDAP server that the Ldap login module asks: UnboundID's in-memory directory
// (com.unboundid:unboundid-ldapsdk), loaded from an LDIF file.
// Run: java -cp unboundid-ldapsdk.jar stubs/LdapServer.java <port> <base DN> <ldif>
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class LdapServer {
    public static void main(String[] args) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(args[1]);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", Integer.parseInt(args[0])));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, args[2]);
        server.startListening();
        System.out.println("LDAP stand-in listening on " + args[0]);
    }
}
