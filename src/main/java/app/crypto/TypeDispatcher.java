package app.crypto;

import android.content.res.Configuration;
import android.graphics.Insets;
import android.window.OnBackInvokedDispatcher;

import app.crypto.keyset.PrimitiveFactory;
import app.crypto.keyset.TintHelper;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;

import session.SessionTask;

import proto.ExperienceConfig;
import proto.PrefixType;

import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutorService;

import media.TrackEntry;

import collect.AppPreferences;

/**
 * The kind value picks the behaviour of every interface method on this one class.
 */
public final class TypeDispatcher implements PrimitiveFactory, callbacks.ValueConsumer, mapping.ValueMapper, parsing.StreamParserFactory {

    public final int kind;

    public TypeDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        switch (kind) {
            case 20: {
                // Kind 20 only checks that the task target is non-null. Every other kind shuts
                // down the given executor.
                SessionTask task = (SessionTask) value;
                task.target.getClass();
                return;
            }
            default: {
                ExecutorService executor = (ExecutorService) value;
                executor.shutdown();
            }
        }
    }

    @Override
    public keys.CryptoKey parse(TintHelper serialization) throws GeneralSecurityException {
        switch (kind) {
            default: {
                // A wrong type URL throws IllegalArgumentException before the try block, so it
                // reaches the caller unconverted.
                String typeUrl = (String) serialization.typeUrl;
                String str = "type.googleapis.com/google.crypto.tink.HmacKey";
                if (!typeUrl.equals(str)) {
                    throw new IllegalArgumentException("Wrong type URL in call to HmacProtoSerialization.parseKey");
                }
                try {
                    ByteString value = (ByteString) serialization.value;
                    ExtensionRegistryLite registry = ExtensionRegistryLite.getEmptyRegistry();
                    ExperienceConfig protoKey = ExperienceConfig.parseFrom(value, registry);
                    // Only version 0 keys are parsed. Any other version fails with
                    // GeneralSecurityException.
                    if (protoKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    builders.ParametersBuilder parametersBuilder = new builders.ParametersBuilder(9, false);
                    // The builder fields are reset first and then each one is set from the key.
                    parametersBuilder.keySize = null;
                    parametersBuilder.tagSize = null;
                    parametersBuilder.hashType = null;
                    parametersBuilder.variant = mac.Variants.HMAC_DEFAULT;
                    // The key size is the length of the stored key bytes, so a 32-byte key gives
                    // 32.
                    parametersBuilder.keySize = protoKey.getKeyValue().size();
                    parametersBuilder.tagSize = protoKey.getParams().getTagSize();
                    parametersBuilder.hashType = mac.HmacConversions.toHashType(protoKey.getParams().getHash());
                    parametersBuilder.variant = mac.HmacConversions.toVariant((PrefixType) serialization.outputPrefixType);
                    mac.HmacParameters parameters = parametersBuilder.buildHmacParameters();
                    builders.KeyBuilder keyBuilder = new builders.KeyBuilder(10);
                    keyBuilder.value = null;
                    keyBuilder.option = null;
                    keyBuilder.parameters = parameters;
                    byte[] keyBytes = protoKey.getKeyValue().toByteArray();
                    // The secret holds a copy of the key bytes, so changing keyBytes later leaves
                    // the key unchanged.
                    keyBuilder.value = new secrets.SecretHolder(14, bytes.ByteArrays.copyOf(keyBytes));
                    keyBuilder.option = (Integer) serialization.idRequirement;
                    return keyBuilder.buildHmacKey();
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing HmacKey failed");
                } catch (IllegalArgumentException e) {
                    throw new GeneralSecurityException("Parsing HmacKey failed");
                }
            }
            // Kind 11 parses AES-CMAC keys. Any kind other than 11 goes to the HMAC branch.
            case 11: {
                String typeUrl = (String) serialization.typeUrl;
                String str2 = "type.googleapis.com/google.crypto.tink.AesCmacKey";
                if (!typeUrl.equals(str2)) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesCmacParameters.parseParameters");
                }
                try {
                    ByteString value = (ByteString) serialization.value;
                    ExtensionRegistryLite registry = ExtensionRegistryLite.getEmptyRegistry();
                    proto.AesCmacKeyProto protoKey = proto.AesCmacKeyProto.parseFrom(value, registry);
                    if (protoKey.getVersion() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    builders.KeyBuilder parametersBuilder = new builders.KeyBuilder(9);
                    parametersBuilder.parameters = null;
                    parametersBuilder.value = null;
                    parametersBuilder.option = mac.Variants.CMAC_DEFAULT;
                    parametersBuilder.setKeySize(protoKey.getKeyValue().size());
                    int tagSize = protoKey.getParams().getTagSize();
                    // The tag size must be between 10 and 16 inclusive. For example, 16 is
                    // accepted and 9 or 17 is rejected.
                    if (tagSize >= 10 && 16 >= tagSize) {
                        parametersBuilder.value = tagSize;
                        PrefixType prefixType = (PrefixType) serialization.outputPrefixType;
                        parametersBuilder.option = mac.CmacVariants.fromPrefixType(prefixType);
                        mac.CmacParameters parameters = parametersBuilder.buildCmacParameters();
                        builders.KeyBuilder keyBuilder = new builders.KeyBuilder(8);
                        keyBuilder.value = null;
                        keyBuilder.option = null;
                        keyBuilder.parameters = parameters;
                        byte[] keyBytes = protoKey.getKeyValue().toByteArray();
                        keyBuilder.value = new secrets.SecretHolder(14, bytes.ByteArrays.copyOf(keyBytes));
                        keyBuilder.option = (Integer) serialization.idRequirement;
                        return keyBuilder.buildCmacKey();
                    }
                    throw new GeneralSecurityException(strings.TextUtil.concat("Invalid tag size for AesCmacParameters: ", tagSize));
                } catch (InvalidProtocolBufferException e) {
                    throw new GeneralSecurityException("Parsing AesCmacKey failed");
                } catch (IllegalArgumentException e) {
                    throw new GeneralSecurityException("Parsing AesCmacKey failed");
                }
            }
        }
    }

    @Override
    public parsing.StreamParser[] getKeyTypes() {
        switch (kind) {
            case 27: {
                // Kind 27 yields the text parser. All other kinds yield the container parser.
                return new parsing.StreamParser[]{new text.TextStreamParser(codec.CodecConfig.DEFAULT, 16)};
            }
            default: {
                return new parsing.StreamParser[]{new container.ContainerParser()};
            }
        }
    }

    @Override
    public Object apply(Object value) {
        switch (kind) {
            case 18: {
                parsing.StreamParser parser = (parsing.StreamParser) value;
                // This throws NullPointerException on a null parser before its name is read.
                parser.getClass();
                String name = parser.getClass().getSimpleName();
                return name;
            }
            case 19: {
                // Each snapshot entry is mapped to its item through kind 21, and the result is
                // copied.
                return AppPreferences.copyOf(collect.CollectionViews.transform(((session.SessionState) value).snapshot().entries, new TypeDispatcher(21)));
            }
            case 21: {
                return ((TrackEntry) value).item;
            }
            case 24: {
                return ((codec.CodecEntry) value).name;
            }
            case 25: {
                return ((codec.CodecEntry) value).type;
            }
            default: {
                // The default kind passes the value through unchanged, but it must be a TextSample
                // or the cast throws.
                text.TextSample sample = (text.TextSample) value;
                return sample;
            }
        }
    }

    /**
     * These are plain field accessors and a cast on platform types.
     */
    public static int getBottomInset(Insets insets) { return insets.bottom; }
    public static int getColorMode(Configuration config) { return config.colorMode; }
    public static void setColorMode(Configuration config, int value) { config.colorMode = value; }
    public static int getFontWeightAdjustment(Configuration config) { return config.fontWeightAdjustment; }
    public static OnBackInvokedDispatcher asBackInvokedDispatcher(Object dispatcher) {
        return (OnBackInvokedDispatcher) dispatcher;
    }
}
