# Default profile: every new session starts with these properties
user.url=http://authd.example.com:8080/welcome.html
