package nectar.plugins.rbac.sa;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.function.Supplier;

/**
 * How a service account's password is checked.
 */
public interface ServiceAccountAuthenticationConfiguration {

    String type();

    void writeAttributes(HierarchicalStreamWriter writer);

    /**
     * @param password the token presented
     * @param member the member the service account signs in to
     * @return whether the password is accepted
     */
    boolean check(String password, Supplier<ServiceAccountAssignee> member) throws Exception;

    /**
     * Stores a configuration as attributes: XStream's reflection can't read a record back.
     */
    final class ConverterImpl implements Converter {

        @Override public boolean canConvert(Class type) {
            return type != null && ServiceAccountAuthenticationConfiguration.class.isAssignableFrom(type);
        }

        @Override public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
            var configuration = (ServiceAccountAuthenticationConfiguration) source;
            writer.addAttribute("type", configuration.type());
            configuration.writeAttributes(writer);
        }

        @Override public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            var type = reader.getAttribute("type");
            if ("oidc".equals(type)) {
                return OIDC.fromAttributes(reader);
            }
            throw new ConversionException("unknown service account authentication type: " + type);
        }
    }
}
