# Stand-in for JupyterLab's `python -m jupyterlab`: hands on to Debian's jupyter_server with the same arguments,
# the token from JUPYTER_TOKEN and the jpserver-*.json runtime file in JUPYTER_RUNTIME_DIR.
import sys

import jupyter_server
from jupyter_server.serverapp import main

if int(jupyter_server.__version__.split(".")[0]) < 2:
    # jupyter_server 1.x names the hashed password ServerApp.password (2.x moved it to the identity provider).
    sys.argv = [a.replace("--PasswordIdentityProvider.hashed_password=", "--ServerApp.password=") for a in sys.argv]

sys.exit(main())
