/*
 * Holds a pair made of an access token and a refresh token. New instances come only from the
 * staged builder. builder() returns the IToken stage, withToken moves to IRefreshToken,
 * withRefreshToken moves to IBuild, and build copies both values into a new token. The declared
 * types therefore require the token before the refresh token. After construction, setTokens can
 * replace the pair and clearTokens can blank it.
 */
package com.telbelia.cloud.merchantportal;

public class IdmToken
{
    private String token;
    private String refreshToken;

    private IdmToken( Builder builder )
    {
        token = builder.token;
        refreshToken = builder.refreshToken;
    }

    public static IToken builder()
    {
        return new Builder();
    }

    /**
     * Sets both values to null, after which the bearer getters return "Bearer null".
     */
    public void clearTokens()
    {
        token = null;
        refreshToken = null;
    }

    /**
     * Compares both token strings null-safely. Because the tokens are mutable, clearing or
     * replacing them changes both equality and hashCode.
     */
    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        IdmToken idmToken = (IdmToken) obj;
        if ( token != null ? !token.equals( idmToken.token ) : idmToken.token != null )
        {
            return false;
        }
        return refreshToken != null ? refreshToken.equals( idmToken.refreshToken ) : idmToken.refreshToken == null;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    /**
     * Prefixes the raw value with "Bearer "; for a refresh token "abc" this yields "Bearer abc".
     */
    public String getRefreshTokenBearerJwt()
    {
        return "Bearer " + refreshToken;
    }

    public String getToken()
    {
        return token;
    }

    public String getTokenBearerJwt()
    {
        return "Bearer " + token;
    }

    @Override
    public int hashCode()
    {
        int result = token != null ? token.hashCode() : 0;
        result = 31 * result + ( refreshToken != null ? refreshToken.hashCode() : 0 );
        return result;
    }

    protected void setTokens( String token, String refreshToken )
    {
        this.token = token;
        this.refreshToken = refreshToken;
    }

    /**
     * Both values pass through Utils.getMaskedToken before printing instead of being concatenated
     * raw.
     */
    @Override
    public String toString()
    {
        final String maskedToken = Utils.getMaskedToken( token );
        final String maskedRefreshToken = Utils.getMaskedToken( refreshToken );
        return "IdmToken{" + "token='" + maskedToken + '\'' + ", refreshToken='" + maskedRefreshToken + '\'' + '}';
    }

    public interface IBuild
    {
        IdmToken build();
    }

    public interface IRefreshToken
    {
        IBuild withRefreshToken( String refreshToken );
    }

    public interface IToken
    {
        IRefreshToken withToken( String token );
    }

    /**
     * Implements all three stage interfaces and returns itself from each step, so one object
     * collects both values. The private constructor leaves builder() as the only way in.
     */
    public static final class Builder implements IBuild, IRefreshToken, IToken
    {
        private String token;
        private String refreshToken;

        private Builder()
        {
        }

        @Override
        public IdmToken build()
        {
            return new IdmToken( this );
        }

        @Override
        public IBuild withRefreshToken( String refreshToken )
        {
            this.refreshToken = refreshToken;
            return this;
        }

        @Override
        public IRefreshToken withToken( String token )
        {
            this.token = token;
            return this;
        }
    }
}
